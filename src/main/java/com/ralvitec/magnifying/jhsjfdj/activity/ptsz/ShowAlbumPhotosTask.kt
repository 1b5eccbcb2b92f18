/*
 * Replaces the album activity's photoList contents with the given photos, then hands that same
 * list to its adapter, so the two share it.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import com.ralvitec.magnifying.jhsjfdj.bean.LaserPhotoAlbumBean
import kotlinx.coroutines.CoroutineScope

class ShowAlbumPhotosTask(
    private val activity: PhotoAlbumActivity,
    private val photos: List<LaserPhotoAlbumBean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.photoList.clear()
        activity.photoList.addAll(photos)
        activity.adapter.setNewInstance(activity.photoList)
    }
}
