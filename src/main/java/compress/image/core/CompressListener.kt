package compress.image.core

import java.io.File

interface CompressListener {
    fun onStart()

    fun onFile(file: File)

    fun onError(e: Throwable)
}
