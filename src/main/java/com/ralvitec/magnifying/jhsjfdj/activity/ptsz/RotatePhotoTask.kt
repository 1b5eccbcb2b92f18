/*
 * Decodes the image at imagePath, turns it upright by its EXIF orientation, then turns it by
 * degrees. Any exception, such as an unreadable file, gives null.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralvitec.magnifying.jhsjfdj.baidu.crop.CropView
import app.magnifier.module.common.ext.rotateBitmap
import kotlinx.coroutines.CoroutineScope

class RotatePhotoTask(
    val imagePath: String,
    val degrees: Int
) : suspend (CoroutineScope) -> Bitmap? {

    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        return try {
            val bitmap = BitmapFactory.decodeFile(imagePath, BitmapFactory.Options())
            // 先按 EXIF 方向校正，再旋转指定角度
            val exifRotation = CropView.readExifRotation(imagePath)
            val rotatedBitmap =
                if (exifRotation != 0) {
                    CropView.rotate(bitmap, exifRotation)
                } else {
                    bitmap
                }
            // rotateBitmap recycles its input bitmap when it returns a new one, so only the
            // returned bitmap may be used afterwards.
            rotateBitmap(degrees, rotatedBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
