/*
 * Builds a profile screen: a four-column grid of service entries whose taps open web pages, other
 * activities or dialogs. initView pads the top bar for the status bar, underlines the
 * record-lookup link, attaches MineAdapter and fills the list, and clicks are routed by each
 * entry's label text. Dialogs are built lazily, kept in fields for reuse, and dismissed and
 * cleared in onDestroy. Revoking the agreement and the two-step account cancellation both end in a
 * toast and a 3-second delayed exit on the main-thread handler. onDestroy drops that pending exit
 * if the fragment is destroyed first.
 */
package com.ralvitec.magnifying.jhsjfdj.fragment

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.activity.AboutUsActivity
import com.ralvitec.magnifying.jhsjfdj.activity.feedback.FeedbackActivity
import com.ralvitec.magnifying.jhsjfdj.base.BaseFragment
import com.ralvitec.magnifying.jhsjfdj.bean.ServiceBean
import app.magnifier.module.common.ext.click
import app.magnifier.module.common.widget.ChoiceDialog
import com.ralvitec.magnifying.jhsjfdj.activity.WebActivity
import com.ralvitec.magnifying.jhsjfdj.util.AppManager
import com.ralvitec.magnifying.jhsjfdj.util.ChannelUtils
import com.ralvitec.magnifying.jhsjfdj.util.KVStore
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils
import u308cu308cu3090u3084u308cu3090u3084.u308cu3084u3084u308cu3084u3090u308cu3090.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u3084u3090u308cu3084u3090u30b9u308cu308cu308c.ConfirmDialog
import org.jetbrains.anko.startActivity

class MineFragment : BaseFragment() {
    /**
     * Bound to the main looper so exitRunnable runs on the UI thread; scheduleExit, exitRunnable
     * and onDestroy share it, and a null token clears every pending post.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Resets the stored flag and closes the whole app
    private val exitRunnable = Runnable {
        // If both revoke and cancel were confirmed, exitRunnable is queued twice; clearing all
        // posts here means only the first copy runs.
        handler.removeCallbacksAndMessages(null)
        KVStore.setAgreed(false)
        AppManager.exitApp()
    }

    /**
     * These four dialogs are created on first open, reused afterwards, and set back to null only
     * by dismissDialogs.
     */
    private var contactDialog: Dialog? = null
    private var revokeDialog: ConfirmDialog? = null
    private var cancelAccountStep1Dialog: ChoiceDialog? = null
    private var cancelAccountStep2Dialog: ChoiceDialog? = null

    private var serviceList: MutableList<ServiceBean> = ArrayList()
    /**
     * Assigned in initView before loadServiceList reads it; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: MineAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    override fun initData() {}

    override fun initView() {
        setupStatusBar()
        setupBeianLink()
        adapter = MineAdapter()
        // With 4 spans, eight entries fill two rows, and seven entries leave three in the second
        // row.
        requireView().findViewById<RecyclerView>(R.id.rv_service).setLayoutManager(
            GridLayoutManager(
                requireContext(),
                4
            )
        )
        requireView().findViewById<RecyclerView>(R.id.rv_service).setAdapter(adapter)
        loadServiceList()
    }

    private fun setupBeianLink() {
        val beianClick = requireView().findViewById<TextView>(R.id.ll_wf_beian)
        // ORs the underline bit into the existing flags, so flags already set on the paint are
        // kept.
        beianClick.paint.setFlags(beianClick.paint.flags or Paint.UNDERLINE_TEXT_FLAG)
        beianClick.click {
                    WebActivity.open(
                        requireContext(),
                        "https://beian.miit.gov.cn/#/Integrated/recordQuery",
                        "备案"
                    )
        }
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries. Each label here must match a
     * branch in MineAdapter's click handler, or its tap does nothing.
     */
    private fun loadServiceList() {
        serviceList.clear()
        serviceList.add(ServiceBean("用户协议", R.mipmap.ic_service_user_agreement))
        serviceList.add(ServiceBean("隐私协议", R.mipmap.ic_service_privacy))
        serviceList.add(ServiceBean("关于我们", R.mipmap.ic_service_about))
        serviceList.add(ServiceBean("联系客服", R.mipmap.ic_service_contact))
        serviceList.add(ServiceBean("意见反馈", R.mipmap.ic_service_feedback))
        serviceList.add(ServiceBean("检测更新", R.mipmap.ic_service_update))
        serviceList.add(ServiceBean("撤销协议", R.mipmap.ic_service_revoke))
        val channel = ChannelUtils.getChannel(requireContext())
        // Case-sensitive substring test: any channel string containing the text anywhere drops the
        // cancel-account entry, leaving seven items.
        if (!channel.contains("vivo")) {
            serviceList.add(ServiceBean("注销账号", R.mipmap.ic_service_cancel_account))
        }
        adapter.setNewData(serviceList)
        adapter.notifyDataSetChanged()
    }

    /**
     * Dialogs are closed and the pending exit post removed, so an exit scheduled less than 3
     * seconds earlier never runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissDialogs()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Nulling the fields makes later opens build new dialogs against the current activity instead
     * of reusing closed ones.
     */
    private fun dismissDialogs() {
        contactDialog?.dismiss()
        contactDialog = null
        revokeDialog?.dismiss()
        revokeDialog = null
        cancelAccountStep1Dialog?.dismiss()
        cancelAccountStep1Dialog = null
        cancelAccountStep2Dialog?.dismiss()
        cancelAccountStep2Dialog = null
    }

    private fun scheduleExit() {
        // The 3000 ms delay matches the three seconds promised in both exit toasts.
        handler.postDelayed(exitRunnable, 3000)
    }

    private fun setupStatusBar() {
        val topView = requireView().findViewById<RelativeLayout>(R.id.rl_top)
        StatusBarUtils.setPadding(requireActivity(), topView)
    }

    private fun openContactDialog() {
        if (contactDialog == null) {
            createContactDialog()
        }
        contactDialog?.show()
    }

    // Account cancellation asks for confirmation twice
    private fun openCancelAccountStep1() {
        // The listener below is set again on every open, replacing the previous one on the reused
        // dialog.
        if (cancelAccountStep1Dialog == null) {
            cancelAccountStep1Dialog = ChoiceDialog(
                requireActivity(),
                "注销账号", "注销后，您在本应用中的全部信息将被清空且无法恢复，确定要注销账号吗？"
            )
        }
        cancelAccountStep1Dialog?.setConfirmListener(object : ChoiceDialog.ConfirmListener {
            override fun onConfirm() {
                advanceToCancelStep2()
            }
        })
        cancelAccountStep1Dialog?.show()
    }

    private fun advanceToCancelStep2() {
        // Reached only from step one's confirm, so the exit can be scheduled only after two
        // confirmations.
        if (cancelAccountStep2Dialog == null) {
            cancelAccountStep2Dialog = ChoiceDialog(
                requireActivity(),
                "再次确认", "注销账号后将无法恢复，确定继续注销吗？"
            )
        }
        cancelAccountStep2Dialog?.setConfirmListener(object : ChoiceDialog.ConfirmListener {
            override fun onConfirm() {
                finishCancelAccount()
            }
        })
        cancelAccountStep2Dialog?.show()
    }

    private fun finishCancelAccount() {
        // Nothing undoes this once scheduled; only onDestroy or exitRunnable removes the post.
        Toast.makeText(requireActivity(), "已注销，3s后将自动退出应用", Toast.LENGTH_SHORT).show()
        scheduleExit()
    }

    private fun openRevokeDialog() {
        if (revokeDialog == null) {
            // Built once and reused, while the click listener below is replaced on every open.
            revokeDialog = ConfirmDialog(requireActivity())
        }
        revokeDialog?.setOnClickListener(object : ConfirmDialog.OnClickListener {
            override fun onClick() {
                confirmRevokeAgreement()
            }
        })
        revokeDialog?.show()
    }

    private fun confirmRevokeAgreement() {
        Toast.makeText(requireActivity(), "已撤销协议，3s后将自动退出应用", Toast.LENGTH_SHORT)
            .show()
        scheduleExit()
    }

    private fun createContactDialog() {
        val dialog = Dialog(requireActivity(), R.style.ContactDialog)
        dialog.setContentView(R.layout.dialog_contact)
        // Touching outside or the close button only dismisses the dialog; the field keeps it, so
        // the next openContactDialog shows the same instance.
        dialog.setCanceledOnTouchOutside(true)
        dialog.findViewById<View>(R.id.dialog_tag_close)
            .setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.dialog_copy_qq)
            .setOnClickListener { copyCustomerServiceQq() }
        this.contactDialog = dialog
    }

    private fun copyCustomerServiceQq() {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is only the clip's label; the second is the text that is copied.
        val clip = ClipData.newPlainText("客服QQ", "123456789")
        clipboard.setPrimaryClip(clip)
        ToastUtils.show("复制成功")
        // Dismisses without clearing the field, so the dialog can be reused on the next open.
        if (contactDialog != null) {
            contactDialog?.dismiss()
        }
    }

    /**
     * Declared inner so item clicks can reach the fragment's context and dialog methods.
     */
    inner class MineAdapter :
        BaseQuickAdapter<ServiceBean, BaseViewHolder>(R.layout.item_mine_service) {
        override fun convert(holder: BaseViewHolder, item: ServiceBean) {
            holder.setText(R.id.txt_name, item.name)
            holder.setImageResource(R.id.iv_icon, item.img)
            holder.itemView.setOnClickListener {
                // Routing compares label strings exactly; the update entry only shows a fixed
                // message, and the two agreement entries open web pages with their own titles.
                when (item.name) {
                    "用户协议" -> WebActivity.open(
                        requireContext(),
                        "https://docs.example/protocol/user-agreement.html",
                        "用户协议"
                    )

                    "隐私协议" -> WebActivity.open(
                        requireContext(),
                        "https://docs.example/protocol/privacy-policy.html",
                        "隐私政策"
                    )

                    "关于我们" -> requireActivity().startActivity<AboutUsActivity>()
                    "联系客服" -> openContactDialog()
                    "意见反馈" -> requireActivity().startActivity<FeedbackActivity>()
                    "检测更新" -> ToastUtils.show("您已是最新版本")
                    "撤销协议" -> openRevokeDialog()
                    "注销账号" -> openCancelAccountStep1()
                }
            }
        }
    }
}
