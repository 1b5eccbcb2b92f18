package com.ralvitec.magnifying.jhsjfdj.fragment

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import appkit.navigation.launch.helper.ActivityStarter
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.activity.MagnifierCameraActivity
import com.ralvitec.magnifying.jhsjfdj.activity.ptsz.CameraNewActivity
import com.ralvitec.magnifying.jhsjfdj.activity.pzfy.TranslateCameraActivity
import com.ralvitec.magnifying.jhsjfdj.base.BaseFragment
import toolkit.lib.common.util.click.LinkBinder
import toolkit.lib.common.util.permission.getCameraPermissions
import toolkit.lib.common.util.permission.requestPermissions
import toolkit.lib.common.util.web.WebOpener

class HomeFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun initData() {
    }

    /**
     * Each image is bound to open its own screen, and the text view is underlined and opens a web
     * page.
     */
    override fun initView() {
        val wfBeianText = requireView().findViewById<TextView>(R.id.ll_wf_beian)
        val wfBeianUnderlineText = Paint.UNDERLINE_TEXT_FLAG
        // Assigning the flags replaces all the paint flags with the underline flag alone.
        wfBeianText.paint.flags = wfBeianUnderlineText
        // Looks up the same view again; it is the same TextView as wfBeianText.
        val wfBeianText_1 = requireView().findViewById<TextView>(R.id.ll_wf_beian)
        LinkBinder.bindClick(wfBeianText_1, object : LinkBinder.OnClickCallback {
            override fun onClick() {
                WebOpener.openPage(requireContext(), "https://beian.miit.gov.cn/#/Integrated/recordQuery", "备案", 1)
            }
        })
        val iv_wztq = requireView().findViewById<ImageView>(R.id.iv_wztq)
        LinkBinder.bindClick(iv_wztq, object : LinkBinder.OnClickCallback {
            override fun onClick() {
                ActivityStarter.start(requireActivity(), CameraNewActivity::class.java)
            }
        })
        val iv_fdj = requireView().findViewById<ImageView>(R.id.iv_fdj)
        LinkBinder.bindClick(iv_fdj, object : LinkBinder.OnClickCallback {
            override fun onClick() {
                // The magnifier screen starts only from the permission callback, after the camera
                // permissions are requested with request code 1; the other two screens start
                // without a request.
                requireActivity().requestPermissions(getCameraPermissions(),1) {
                    ActivityStarter.start(requireActivity(), MagnifierCameraActivity::class.java)
                }
            }
        })
        val iv_pzfy = requireView().findViewById<ImageView>(R.id.iv_pzfy)
        LinkBinder.bindClick(iv_pzfy, object : LinkBinder.OnClickCallback {
            override fun onClick() {
                ActivityStarter.start(requireActivity(), TranslateCameraActivity::class.java)
            }
        })
    }
}
