package com.ralvitec.magnifying.jhsjfdj.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File

object FileUtils {
    /** A new file of that name in the app's own picture folder. */
    fun createFile(context: Context, name: String): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        dir.mkdirs()
        return File(dir, name)
    }

    fun getPicturesDirectory(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    fun toPath(context: Context, uri: Uri?): String = uri?.path ?: ""
}
