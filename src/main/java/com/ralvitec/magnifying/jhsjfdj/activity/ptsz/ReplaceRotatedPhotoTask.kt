/*
 * Writes the rotated bitmap to a new file named by timestamp. If the write succeeds, it recycles
 * the bitmap, puts the new path at the preview's current index and redraws only that item. A null
 * bitmap or a failed write leaves the photo list unchanged.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.graphics.Bitmap
import app.magnifier.module.common.ext.saveBitmap
import com.ralvitec.magnifying.jhsjfdj.util.FileUtils
import kotlinx.coroutines.CoroutineScope

class ReplaceRotatedPhotoTask(
    val rotatedBitmap: Bitmap?,
    val activity: PhotoPreviewActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (rotatedBitmap != null) {
            val newImagePath =
                FileUtils.createFile(activity, "${System.currentTimeMillis()}.png")
                    .run {
                        val success = saveBitmap(rotatedBitmap, this@run)
                        if (success) {
                            rotatedBitmap.recycle()
                            absolutePath
                        } else null
                    }
            if (newImagePath != null) {
                activity.setCurrentImagePath(newImagePath)
                activity.adapter.notifyItemChanged(activity.currentIndex)
            }
        }
    }
}
