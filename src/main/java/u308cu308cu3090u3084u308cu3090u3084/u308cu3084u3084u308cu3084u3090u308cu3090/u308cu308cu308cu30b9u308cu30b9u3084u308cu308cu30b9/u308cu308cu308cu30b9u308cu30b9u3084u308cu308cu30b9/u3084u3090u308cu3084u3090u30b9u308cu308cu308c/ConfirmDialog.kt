/*
 * Shows a confirmation dialog at 80% of the width for withdrawing consent to the privacy policy
 * and user agreement, using the dialog_revoke_confirm layout. initView wires the confirm and
 * cancel buttons and builds the message in tv_content. A caller registers its action with
 * setOnClickListener before the dialog is shown. That action runs only when confirm is tapped, and
 * cancel just closes the dialog.
 */
package u308cu308cu3090u3084u308cu3090u3084.u308cu3084u3084u308cu3084u3090u308cu3090.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u3084u3090u308cu3084u3090u30b9u308cu308cu308c

import android.animation.AnimatorSet
import android.content.Context
import android.widget.TextView

import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.util.SpanUtils

import app.magnifier.module.common.ext.click

class ConfirmDialog(context: Context) : BaseDialog(context) {

    /**
     * Stays null until setOnClickListener is called, and in that case confirm only dismisses.
     */
    private var onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListen: OnClickListener) {
        onClickListener = onClickListen
    }

    fun getOnClickListener(): OnClickListener? {
        return onClickListener
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_revoke_confirm
    }

    override fun getWidthRatio(): Float {
        return 0.8f
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_sure).click {
            // The callback runs before dismiss, so the caller acts while the dialog is still
            // showing. The safe call skips it when no listener was set.
            onClickListener?.onClick()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).click {
            dismiss()
        }
        // The message is built from fixed text with the app name inserted three times.
        val utils = SpanUtils.with(findViewById<TextView>(R.id.tv_content))
        utils.append("撤销同意隐私政策及用户协议后，将清空当前所有信息并退出应用。如果您撤回对")
        utils.append(context.getString(R.string.app_name))
        utils.append("隐私政策的同意，我们将会停止收集您的个人信息，并按照法律规定删除应用所收集的个人信息，但其他法律法规对于个人信息保存期限有明确规定的除外。因为")
        utils.append(context.getString(R.string.app_name))
        utils.append("服务的提供依赖于必要的个人信息收集，如您撤销同意，则视为您不同意我们继续向您提供")
        utils.append(context.getString(R.string.app_name))
        utils.append("的服务。确定撤销?")
        utils.build()
    }

    /**
     * Null here and in getExitAnimator means this dialog supplies no custom open or close
     * animation.
     */
    override fun getEnterAnimator(): AnimatorSet? {
        return null
    }

    override fun getExitAnimator(): AnimatorSet? {
        return null
    }

    interface OnClickListener {
        fun onClick()
    }
}
