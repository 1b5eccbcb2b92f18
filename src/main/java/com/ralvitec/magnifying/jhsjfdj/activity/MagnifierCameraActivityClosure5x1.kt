package com.ralvitec.magnifying.jhsjfdj.activity

class MagnifierCameraActivityClosure5x1(private val activity: MagnifierCameraActivity) : () -> Unit {

    // 拍照回调
     fun runSetup() { activity.takePhoto() }

    override fun invoke()= runSetup()
}
