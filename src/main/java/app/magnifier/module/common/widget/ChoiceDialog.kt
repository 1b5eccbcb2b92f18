/*
 * Shows a title, message and confirm/cancel buttons from base_confirm_dialog at 80% width, with no
 * header or footer views. initView fills the texts from the constructor values and wires the
 * buttons to optional listeners. updateTitle and updateContent change the texts afterwards.
 */
package app.magnifier.module.common.widget

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.ralvitec.magnifying.jhsjfdj.R
import u308cu308cu3090u3084u308cu3090u3084.u308cu3084u3084u308cu3084u3090u308cu3090.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u3084u3090u308cu3084u3090u30b9u308cu308cu308c.BaseDialog
import app.magnifier.module.common.ext.bindContainer

class ChoiceDialog(
    context: Context,
    private var title: String,
    private var content: String,
    private var showCancel: Boolean = true,
    private var confirmText: String? = null,
    private var cancelText: String = "取消",
) : BaseDialog(context) {

    override fun getHeaderView(): Nothing? {
        return null
    }

    override fun getFooterView(): Nothing? {
        return null
    }

    override fun getWidthRatio(): Float {
        return 0.8f
    }


    override fun initView() {
        // Each button calls its listener first and then dismisses. With no listener set, a click
        // only dismisses.
        findViewById<TextView>(R.id.tv_cancle).setOnClickListener {
            cancelListener?.onCancel()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            confirmListener?.onConfirm()
            dismiss()
        }
        // An empty title hides the title view. updateTitle sets text but does not make the view
        // visible again.
        if(title.isEmpty()){
            findViewById<TextView>(R.id.tv_title).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.tv_title).text = title
        }
        findViewById<TextView>(R.id.tv_content).text = content
        if(!showCancel){
            findViewById<TextView>(R.id.tv_cancle).visibility = View.GONE
        }
        // A null confirmText keeps the layout's own label, while cancelText always replaces the
        // cancel label.
        confirmText?.let { findViewById<TextView>(R.id.tv_confirm).text = it }
        findViewById<TextView>(R.id.tv_cancle).text = cancelText
        // The cast throws if getActivity does not return an Activity.
        val activity = getActivity() as Activity
        val container = findViewById<FrameLayout>(R.id.fl_container)
        activity.bindContainer(container,1 )
    }

    override fun getLayoutId(): Int {
        return R.layout.base_confirm_dialog
    }
    fun updateTitle(title: String){
        findViewById<TextView>(R.id.tv_title).text = title
    }
    fun updateContent(tip: String){
        findViewById<TextView>(R.id.tv_content).text = tip
    }
    /**
     * The click handlers read these fields at click time, so listeners set after show still take
     * effect.
     */
    private  var confirmListener: ConfirmListener? = null
    private var cancelListener: CancelListener? = null
    fun setConfirmListener( onClickListen: ConfirmListener) {
        this.confirmListener = onClickListen
    }
    fun setCancelListener(cancelListener: CancelListener) {
        this.cancelListener = cancelListener
    }
    interface ConfirmListener{
        fun onConfirm()
    }
    interface CancelListener{
        fun onCancel()
    }

}
