package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.graphics.Bitmap
import core.app.utils.utils.bitmap.ApiClient
import core.app.utils.utils.core.ChannelUtils
import kotlinx.coroutines.CoroutineScope

class PhotoPreviewActivityClosure22x1(
    val rotatedBitmap: Bitmap?,
    val activity: PhotoPreviewActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (rotatedBitmap != null) {
            val newImagePath =
                ChannelUtils.createImageFile(activity, "${System.currentTimeMillis()}.png")
                    .run {
                        val success = ApiClient.saveBitmap(rotatedBitmap, this@run)
                        if (success) {
                            rotatedBitmap.recycle()
                            absolutePath
                        } else null
                    }
            if (newImagePath != null) {
                activity.setCurrentImagePath(newImagePath)
                activity.loadedCount.notifyItemChanged(activity.currentIndex)
            }
        }
    }
}
