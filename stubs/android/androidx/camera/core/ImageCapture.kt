// Stand-in for CameraX (the camera is a device; none is here): takePicture writes the picture named by the JVM property camera.frame, else a solid picture.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Size
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(private val resolution: Size, var targetRotation: Int) : UseCase() {

    class Metadata {
        var isReversedHorizontal = false
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            /**
             * The metadata is dropped in this stub, so isReversedHorizontal never mirrors the
             * written picture, unlike CameraX, which applies it to the saved image.
             */
            fun setMetadata(metadata: Metadata) = this
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            val file = options.file
            try {
                writeFrame(file)
            } catch (e: IOException) {
                callback.onError(ImageCaptureException("Failed to write ${file.path}: ${e.message}", e))
                return@execute
            }
            callback.onImageSaved(OutputFileResults(Uri.fromFile(file)))
        }
    }

    private fun writeFrame(file: File) {
        val frame = System.getProperty("camera.frame")?.let { File(it) }
        if (frame != null && kind(frame) == kind(file)) {
            file.writeBytes(frame.readBytes())
            return
        }
        val bitmap = if (frame != null) {
            BitmapFactory.decodeFile(frame.path) ?: throw IOException("cannot decode ${frame.path}")
        } else {
            Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888)
                .apply { eraseColor(Color.GRAY) }
        }
        val format = if (kind(file) == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(file).use {
            if (!bitmap.compress(format, 95, it)) throw IOException("cannot encode ${file.path}")
        }
    }

    private fun kind(file: File) = file.extension.lowercase().let { if (it == "jpeg") "jpg" else it }

    class Builder {
        private var resolution = Size(1080, 1920)
        private var rotation = 0

        /**
         * Capture and flash modes are ignored in this stub, unlike CameraX, where they affect how
         * the picture is taken.
         */
        fun setCaptureMode(mode: Int) = this
        fun setFlashMode(mode: Int) = this
        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }
        fun build() = ImageCapture(resolution, rotation)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val FLASH_MODE_OFF = 2
    }
}
