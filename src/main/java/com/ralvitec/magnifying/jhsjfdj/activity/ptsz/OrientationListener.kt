/*
 * Turns orientation events, given in degrees, into a Surface rotation and sets it on the
 * activity's imageCapture, if there is one. Unknown orientations are skipped. Each 90-degree band
 * is centred on its axis, so 100 degrees maps to ROTATION_270.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.view.OrientationEventListener
import android.view.Surface

class OrientationListener(private val activity: CameraNewActivity) : OrientationEventListener(activity) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return
        }
        //将手机方向映射到设备目标方向
        val rotation = when (orientation) {
            in 45..134 -> Surface.ROTATION_270
            in 135..224 -> Surface.ROTATION_180
            in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        activity.imageCapture?.targetRotation = rotation
    }
}
