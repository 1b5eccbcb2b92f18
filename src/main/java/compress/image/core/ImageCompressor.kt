package compress.image.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream

/**
 * Shrinks a picture off the main thread: a file under ignoreBy KB is handed on as it is, a larger
 * one is sampled down to about 1920 px on its longer side and written as JPEG into the cache.
 */
class ImageCompressor private constructor(private val context: Context) {

    private var path: String? = null
    private var ignoreKb = 100
    private var listener: CompressListener? = null

    fun load(path: String?): ImageCompressor {
        this.path = path
        return this
    }

    fun ignoreBy(kb: Int): ImageCompressor {
        ignoreKb = kb
        return this
    }

    fun setCompressListener(listener: CompressListener?): ImageCompressor {
        this.listener = listener
        return this
    }

    fun launch() {
        val listener = listener
        val handler = Handler(Looper.getMainLooper())
        listener?.onStart()
        Thread {
            try {
                val file = compress()
                handler.post { listener?.onFile(file) }
            } catch (e: Throwable) {
                handler.post { listener?.onError(e) }
            }
        }.start()
    }

    private fun compress(): File {
        val source = File(path ?: throw IllegalArgumentException("no picture to compress"))
        if (!source.isFile) throw IllegalArgumentException("no such picture: $source")
        if (source.length() <= ignoreKb * 1024L) return source

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1920) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeFile(source.absolutePath, options)
            ?: throw IllegalArgumentException("not a picture: $source")
        val out = File(context.cacheDir, "compress_${System.currentTimeMillis()}.jpg")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return out
    }

    companion object {
        fun with(context: Context): ImageCompressor {
            return ImageCompressor(context.applicationContext)
        }
    }
}
