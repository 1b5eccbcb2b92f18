/*
 * Decides whether runtime permissions are held and asks for them through a prompt dialog, with a
 * separate path that sends type 2 to the all-files access settings screen on Android 11 and above.
 * checkPermisssion calls hasPermissions, which calls isPermissionGranted for each permission. The
 * caller's block runs only once access is present. The file also holds bitmap helpers for saving
 * as JPEG and rotating, plus small view helpers for typed clicks and hiding the keyboard.
 */
package app.magnifier.module.common.ext

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.ralvitec.magnifying.jhsjfdj.base.BaseApp
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import app.permission.request.PermissionRequester
import magnifier.app.base.core.dialog.PermissionDeniedDialog
import u308cu308cu3090u3084u308cu3090u3084.u308cu3084u3084u308cu3084u3090u308cu3090.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u3084u3090u308cu3084u3090u30b9u308cu308cu308c.PermissionPromptDialog

/**
 * Before Android 6 (API 23) permissions are granted at install, so this returns true. Otherwise it
 * checks against the app-wide BaseApp.CONTEXT, so no Activity is needed.
 */
fun isPermissionGranted(permission: String): Boolean {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        true
    } else ContextCompat.checkSelfPermission(BaseApp.CONTEXT, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * type 2 on Android 11 and above takes the all-files branch and returns without looking at
 * permissions. Any other type, and type 2 on older versions, go to the runtime request. type is
 * also passed to both dialogs.
 */
fun FragmentActivity.checkPermisssion(
    permissions: Array<out String>,
    type: Int,
    block: (() -> Unit)?
) {
    // Type 2 asks for all-files access on Android 11 and above
    if (type == 2) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // When access is missing, block is not run on this path. The settings screen
                // reports back through the activity's result callback under requestCode.
                if (!Environment.isExternalStorageManager()) {
                    val manageStorageDialog = PermissionPromptDialog(this, type)
                    manageStorageDialog.setOnClickListener(object : PermissionPromptDialog.OnClickListener {
                        override fun onClick() {
                            val intent =
                                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                            this@checkPermisssion.startActivityForResult(intent, requestCode)
                        }
                    })
                    manageStorageDialog.show()
                } else {
                    block?.invoke()
                }
                // Returning here keeps type 2 from also running the runtime-permission request
                // below.
                return
            }
        }
    }
    // The permission prompt stays up while the system request runs and is dismissed on any result.
    // block runs only when everything is granted; otherwise PermissionDeniedDialog is shown.
    if (hasPermissions(*permissions)) {
        block?.invoke()
    } else {
        val topPermissionDialog = PermissionPromptDialog(this, type)
        topPermissionDialog.show()
        PermissionRequester(this)
            .requestPermissions(*permissions)
            .onResult {
                topPermissionDialog.dismiss()
                if (it.granted) {
                    block?.invoke()
                } else {
                    val deniedDialog = PermissionDeniedDialog(this@checkPermisssion, type)
                    deniedDialog.show()
                }
            }
    }
}
/**
 * Passed with the all-files settings intent so the activity can match that result when it comes
 * back.
 */
private val requestCode: Int = 1111
/**
 * 判断一些列权限是否都被允许
 *
 * @return true 已授权  false 未授权
 */
fun hasPermissions(vararg permissions: String): Boolean {
    // Stops at the first permission that is not granted. With no arguments it returns true, so an
    // empty array makes checkPermisssion run block at once.
    permissions.forEach {
        if (!isPermissionGranted(it)) return false
    }
    return true

}
/**
 * Returns true only when the stream opened and the write finished. A file that cannot be opened
 * throws FileNotFoundException, which is printed, and the method returns false.
 */
fun saveBitmap(bm: Bitmap, file : File?): Boolean{
    try {
        val out = FileOutputStream( file)
        // Quality 100 is the highest JPEG quality. The stream is closed even when a write fails.
        out.use {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
        }
        return true
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        // Write errors are reported through the false result
    }
    return false
}

val cameraPermissions = arrayOf(Manifest.permission.CAMERA)

/**
 * 存储权限
 */
val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
)

/**
 * The clicked view is cast back to T, so a TextView's click hands block a TextView with no cast at
 * the call site.
 */
fun <T : View> T.click(block: (T) -> Unit) = setOnClickListener {
    block(it as T)
}
/**
 * 隐藏软键盘
 */
fun View.hideKeyboard() {
    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The window token tells the input method which window's keyboard to hide. The flag 0 adds no
    // conditions.
    inputManager.hideSoftInputFromWindow(this.windowToken, 0)
}
fun Activity.bindContainer(viewGroup: ViewGroup,integer:Int?) {
    // Nothing is attached to the container
}
/**
 * bitmap must not be null. Rotation is about the origin, and createBitmap sizes the result to fit:
 * angle 90 on a 400x300 bitmap gives 300x400. The source is recycled, so callers must use only the
 * returned bitmap.
 */
fun rotateBitmap(angle: Int, bitmap: Bitmap?): Bitmap? {
    //旋转图片 动作
    val matrix = Matrix()
    matrix.postRotate(angle.toFloat())
    // 创建新的图片
    val resizedBitmap = Bitmap.createBitmap(
        bitmap!!, 0, 0,
        bitmap.width, bitmap.height, matrix, true
    )
    // createBitmap can hand back the source itself, for example with angle 0 on an immutable
    // bitmap. Recycling it then would destroy the result.
    if (resizedBitmap != bitmap && !bitmap.isRecycled) {
        bitmap.recycle()
    }
    return resizedBitmap
}
