/*
 * Shows a consent dialog that the user cannot dismiss by tapping outside. Its body text links to a
 * privacy policy page and a user agreement page, and it reports the user's choice through
 * OnAgreementListener. Callers use show, which sets the listener and the owner activity before the
 * dialog appears. onCreate then makes the window transparent and full width, and initView builds
 * the linked text and wires the two buttons. Opening either linked page sets a flag in KVStore and
 * opens WebActivity. Agreeing calls onAgree and dismisses the dialog, while cancelling only calls
 * onCancel.
 */
package magnifier.app.base.core.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.util.SpanUtils

import com.bumptech.glide.Glide
import com.ralvitec.magnifying.jhsjfdj.activity.WebActivity
import com.ralvitec.magnifying.jhsjfdj.util.KVStore

class AgreementDialog constructor(context: Context) : Dialog(context) {
    /**
     * Set by show before the dialog appears; both button handlers dereference it, so it must be
     * non-null by the time a button is tapped.
     */
    var listener: OnAgreementListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 协议弹窗布局
        setContentView(R.layout.dialog_agreement)
        setCanceledOnTouchOutside(false)
        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame; the width fills the screen and the height follows the content.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        initView()
    }
    /**
     * Consumes every key. Back closes the dialog and then the owning activity, so the app cannot
     * be used until the user agrees or cancels.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            ownerActivity?.finish()
        }
        return true
    }

    fun initView() {
        // 同意按钮图片
        Glide.with(context).load(R.mipmap.btn_agree).into(findViewById<ImageView>(R.id.iv_agree))
        findViewById<TextView>(R.id.tv_title).text = "欢迎使用"+context.getString(R.string.app_name)
        val tvAgreement = findViewById<TextView>(R.id.tv_agreement)
        // A transparent highlight stops the TextView from painting a pressed background behind a
        // tapped link span.
        tvAgreement.highlightColor = Color.TRANSPARENT

        // Each colour and click span is set right after the bracketed title it styles, so only
        // those two titles become links.
        val spanUtils=SpanUtils.with(findViewById(R.id.tv_agreement))
        spanUtils.append("在您使用我们产品前，请仔细阅读")
        spanUtils.append("《隐私政策》")
        spanUtils.setForegroundColor(Color.parseColor("#48C9E6"))
        spanUtils.setClickSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                AgreementPages.openPrivacyPolicy(context)
            }
            // Sets the link colour and underline on every draw, so the link's look does not depend
            // on the TextView's default link colour.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#48C9E6")
                ds.isUnderlineText = true
            }
        })
        spanUtils.append("和")
        spanUtils.append("《用户服务协议》")
        spanUtils.setForegroundColor(Color.parseColor("#48C9E6"))
        spanUtils.setClickSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                AgreementPages.openUserAgreement(context)
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#48C9E6")
                ds.isUnderlineText = true
            }
        })
        spanUtils.append("全部条款。您同意隐私政策仅代表您已了解应用提供的功能。无须个人信息，即可使用基本功能服务。")
        spanUtils.create()

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { onCancelClicked(this, it) }
        findViewById<ImageView>(R.id.iv_agree).setOnClickListener { onAgreeClicked(this, it) }
    }
    companion object {
        /**
         * Does nothing when activity is null. The owner activity is stored so that the back key in
         * onKeyDown can finish it.
         */
        fun show(activity: Activity?, listener: OnAgreementListener?) {
            val dialog = activity?.let { AgreementDialog(it) }
            dialog?.listener = listener
            dialog?.ownerActivity = activity
            dialog?.show()
        }

        /**
         * Cancel only notifies the listener and does not dismiss, so the listener decides what
         * happens next.
         */
        private fun onCancelClicked(dialog: AgreementDialog, view: View) {
            dialog.listener!!.onCancel()
        }

        private fun onAgreeClicked(dialog: AgreementDialog, view: View) {
            dialog.listener!!.onAgree()
            dialog.dismiss()
        }
    }

    interface OnAgreementListener {
        fun onCancel()
        fun onAgree()
    }
    object AgreementPages {
        fun openPrivacyPolicy(context: Context) {
            // Both pages write the same key, so the flag records that at least one linked page was
            // opened, not which one.
            KVStore.put("agreementDialogIsClick",true)
            WebActivity.open(context,"https://h5.protocol.example/protocol-config/app/b54bdd9382104ab5b78063a27f798b08.html","隐私协议")
        }
        fun openUserAgreement(context :Context) {
            KVStore.put("agreementDialogIsClick",true)
            WebActivity.open(context,"https://h5.protocol.example/protocol-config/app/fb789ace486c45f48a08f7110b9e7bce.html","用户协议")
        }
    }
}
