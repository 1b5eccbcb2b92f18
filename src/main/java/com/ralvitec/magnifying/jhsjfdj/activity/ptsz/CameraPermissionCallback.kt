/*
 * When invoked, starts the camera of the given CameraNewActivity.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

class CameraPermissionCallback(private val activity: CameraNewActivity) : () -> Unit {
    override fun invoke() {
        activity.startCamera()
    }
}
