package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import kotlinx.coroutines.CoroutineScope
import java.io.File

class CopyPhotoTask(
    private val activity: PhotoAlbumActivity,
    private val sourceFile: File,
    private val targetFile: File
) : suspend (CoroutineScope) -> Boolean {
    // true when the copy reports a zero result code
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return activity.copyFile(sourceFile, targetFile) == 0
    }
}
