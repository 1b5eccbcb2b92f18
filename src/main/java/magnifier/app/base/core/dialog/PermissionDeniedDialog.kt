/*
 * Explains a denied permission and offers a button that opens this app's system settings page. The
 * type passed in picks the title and instructions in initView: 1 for camera, 2 or 5 for storage,
 * and 3 for location. Any other value leaves the layout's own text unchanged. The class overrides
 * getLayoutId, getWidthRatio and initView from BaseDialog. Both buttons dismiss the dialog, and
 * the settings button first starts the settings activity.
 */
package magnifier.app.base.core.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.ralvitec.magnifying.jhsjfdj.R

import app.magnifier.module.common.ext.bindContainer
import u308cu308cu3090u3084u308cu3090u3084.u308cu3084u3084u308cu3084u3090u308cu3090.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u3084u3090u308cu3084u3090u30b9u308cu308cu308c.BaseDialog

class PermissionDeniedDialog(context: Context, type: Int) : BaseDialog(context) {
    // 弹窗布局资源 id
    val layoutResId: Int = R.layout.dialog_permission_denied
    /**
     * A nullable copy of the constructor context; initView and openAppSettings cast it to
     * Activity.
     */
    private var context: Context? = context
    /**
     * The init block always overwrites the default of 1 with the constructor value.
     */
    var type:Int=1
        init {
            this.type=type
        }
    companion object {
        private fun openAppSettings(dialog: PermissionDeniedDialog, view: View) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI tells the app details settings screen which app to show, using the
            // package name taken from the dialog's activity.
            intent.setData(Uri.fromParts("package", (dialog.context as Activity).packageName, null))
            (dialog.context as Activity).startActivity(intent)
            dialog.dismiss()
        }
        private fun dismissDialog(dialog: PermissionDeniedDialog, view: View) {
            dialog.dismiss()
        }
    }
    override fun getWidthRatio(): Float {
        return 0.8f
    }
    override fun getLayoutId(): Int {
        return layoutResId
    }
    @SuppressLint("SetTextI18n")
    override fun initView() {
        // 设置点击监听器等逻辑
        if(type==1){
            findViewById<TextView>(R.id.permission_tip_wm_title).text="无法使用相机"
            findViewById<TextView>(R.id.tv_permission_content).text="在【设置】>【应用程序】>【${context?.resources?.getString(R.string.app_name)}】>【权限】>【相机】中启用照相机"
        }else if(type==2||type==5){
            findViewById<TextView>(R.id.permission_tip_wm_title).text="无法使用存储权限"
            findViewById<TextView>(R.id.tv_permission_content).text="在【设置】>【应用程序】>【${context?.resources?.getString(R.string.app_name)}】>【权限】>【存储】中启用存储权限"
        }else if(type==3){
            findViewById<TextView>(R.id.permission_tip_wm_title).text="无法使用位置权限"
            findViewById<TextView>(R.id.tv_permission_content).text="在【设置】>【应用程序】>【${context?.resources?.getString(R.string.app_name)}】>【权限】>【位置】中启用位置权限"
        }
        findViewById<TextView>(R.id.bt_setting).setOnClickListener{
            openAppSettings(this,it)
        }
        findViewById<TextView>(R.id.tv_cancle).setOnClickListener{
            dismissDialog(this,it)
        }
        // The click listeners above are already set, so this check only skips the bindContainer
        // call.
        if(context==null){
           return
        }
        (context as Activity).bindContainer(findViewById<FrameLayout>(R.id.fl_container), 1)

    }
    /**
     * Both methods always return null, since Nothing? allows no other value.
     */
    fun getPresenter(): Nothing? {
        return null
    }

    fun getViewModel(): Nothing? {
        return null
    }
}
