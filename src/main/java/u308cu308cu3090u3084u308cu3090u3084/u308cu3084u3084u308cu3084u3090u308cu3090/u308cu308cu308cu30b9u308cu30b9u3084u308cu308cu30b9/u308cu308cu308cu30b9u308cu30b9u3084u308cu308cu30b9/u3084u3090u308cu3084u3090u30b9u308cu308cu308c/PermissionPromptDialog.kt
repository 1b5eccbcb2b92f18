/*
 * Shows a permission explanation dialog at 80% of the width, with confirm and cancel buttons,
 * using the dialog_permission_prompt layout. The type passed to the constructor picks which
 * message tv_content shows. After wiring the buttons and setting the text, initView passes the
 * fl_a_container frame, with the value 1, to the activity's bindContainer. A listener set by the
 * caller runs only on confirm, just before the dialog closes, and cancel only dismisses.
 */
package u308cu308cu3090u3084u308cu3090u3084.u308cu3084u3084u308cu3084u3090u308cu3090.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u3084u3090u308cu3084u3090u30b9u308cu308cu308c

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

import com.ralvitec.magnifying.jhsjfdj.R

import app.magnifier.module.common.ext.bindContainer
import app.magnifier.module.common.ext.click

/**
 * Permission prompt dialog whose message depends on type; it must be built with an Activity
 * context because initView casts context to Activity.
 */
class PermissionPromptDialog(private val context: Context, val type: Int) : BaseDialog(context) {

    /**
     * Null by default, and then confirm simply closes the dialog.
     */
    private var onClickListener: OnClickListener? = null

    fun setOnClickListener(onClickListen: OnClickListener) {
        onClickListener = onClickListen
    }

    fun getOnClickListener(): OnClickListener? {
        return onClickListener
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_permission_prompt
    }

    override fun getWidthRatio(): Float {
        return 0.8f
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_sure).click {
            // The listener is called before dismiss. Without a listener, confirm behaves like
            // cancel.
            onClickListener?.onClick()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).click {
            dismiss()
        }
        // type: 1 camera, 2 or 5 storage, 3 location permission
        when (type) {
            // Any type other than 1, 2, 3 or 5, such as 4, matches no branch. tv_content then
            // keeps whatever text the layout gives it.
            1 -> findViewById<TextView>(R.id.tv_content).text = "需要访问您的“相机权限”，才能拍摄图片和视频，请开启权限，方便您继续使用功能"
            2, 5 -> findViewById<TextView>(R.id.tv_content).text = "需要访问您的“存储权限”，用于读取和写入相册内容，请开启权限"
            3 -> findViewById<TextView>(R.id.tv_content).text = "需要访问您的“定位权限”，基于您的位置信息提供附近WiFi信息，请开启权限"
        }
        (context as Activity).bindContainer(findViewById<FrameLayout>(R.id.fl_a_container), 1)
    }

    /**
     * Null means no custom enter animation is supplied, and the exit animator below is null in the
     * same way.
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
