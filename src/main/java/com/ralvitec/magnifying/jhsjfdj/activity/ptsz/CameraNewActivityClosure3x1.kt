package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

class CameraNewActivityClosure3x1(private val activity: CameraNewActivity) : () -> Unit {
    override fun invoke() {
        activity.startCamera()
    }
}
