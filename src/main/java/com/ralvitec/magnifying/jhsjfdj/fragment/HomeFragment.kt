/*
 * Sets up the home screen's click handlers. An underlined text link opens a web page in
 * WebActivity under a title, and three image buttons each start a camera activity. Only the
 * magnifier entry goes through checkPermisssion with cameraPermissions; the other two start
 * directly. initView reaches views through requireView(), so it must run only after the fragment's
 * view is created, or it throws.
 */
package com.ralvitec.magnifying.jhsjfdj.fragment

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.activity.MagnifierCameraActivity
import com.ralvitec.magnifying.jhsjfdj.activity.ptsz.CameraNewActivity
import com.ralvitec.magnifying.jhsjfdj.activity.pzfy.TranslateCameraActivity
import com.ralvitec.magnifying.jhsjfdj.base.BaseFragment
import app.magnifier.module.common.ext.cameraPermissions
import app.magnifier.module.common.ext.checkPermisssion
import app.magnifier.module.common.ext.click
import com.ralvitec.magnifying.jhsjfdj.activity.WebActivity
import org.jetbrains.anko.startActivity

class HomeFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun initData() {
    }

    override fun initView() {
        val wfBeianText = requireView().findViewById<TextView>(R.id.ll_wf_beian)
        // The underline flag is added to the paint's flags (anti-aliasing among them).
        wfBeianText.paint.flags = wfBeianText.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        wfBeianText.click {
                WebActivity.open(requireContext(), "https://beian.miit.gov.cn/#/Integrated/recordQuery", "备案")
        }
        requireView().findViewById<ImageView>(R.id.iv_wztq).click {
                requireActivity().startActivity<CameraNewActivity>()
        }
        requireView().findViewById<ImageView>(R.id.iv_fdj).click {
                // Request code 1 and the launch lambda go to checkPermisssion together, so the
                // magnifier opens from that callback rather than directly on the click.
                requireActivity().checkPermisssion(cameraPermissions,1) {
                    requireActivity().startActivity<MagnifierCameraActivity>()
                }
        }
        requireView().findViewById<ImageView>(R.id.iv_pzfy).click {
                requireActivity().startActivity<TranslateCameraActivity>()
        }
    }
}
