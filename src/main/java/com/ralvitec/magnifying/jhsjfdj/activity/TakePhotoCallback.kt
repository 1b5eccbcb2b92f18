/*
 * A no-argument function that asks MagnifierCameraActivity to take a photo.
 */
package com.ralvitec.magnifying.jhsjfdj.activity

class TakePhotoCallback(private val activity: MagnifierCameraActivity) : () -> Unit {

    // 拍照回调
     fun takePhoto() { activity.takePhoto() }

    override fun invoke()= takePhoto()
}
