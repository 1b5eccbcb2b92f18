/*
 * Runs on the caller's dispatcher. A null bitmap does nothing, and a failed write leaves both the
 * list and the bitmap untouched.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.graphics.Bitmap
import com.ralvitec.magnifying.jhsjfdj.dao.Photo
import app.magnifier.module.common.ext.saveBitmap
import com.ralvitec.magnifying.jhsjfdj.util.FileUtils
import kotlinx.coroutines.CoroutineScope

// Saves the rotated bitmap and puts the saved file in place of the current photo
class SaveRotatedPhotoTask(
    val rotatedBitmap: Bitmap?,
    val activity: PhotoPreviewActivity,
    val photo: Photo,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = rotatedBitmap ?: return
        val file = FileUtils.createFile(activity, "${System.currentTimeMillis()}.png")
        if (saveBitmap(bitmap, file)) {
            bitmap.recycle()
            // Writes into the same list the adapter shows, so notifyDataSetChanged draws the new
            // file. The index is read at save time.
            photo.paths!![activity.currentIndex] = file.absolutePath
            activity.adapter.notifyDataSetChanged()
        }
    }
}
