/*
 * Opens PhotoAlbumActivity for a result with request code 700. It passes the camera activity's
 * isAgain and selectorNumber under the extras "isagin" and "isSelectorqNumber".
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.content.Intent

class AlbumLauncher(private val activity: CameraNewActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivityForResult(
            Intent(activity, PhotoAlbumActivity::class.java)
                .putExtra(
                    "isagin", activity.isAgain
                )
                .putExtra(
                    "isSelectorqNumber", activity.selectorNumber
                ),
            700
        )
    }
}
