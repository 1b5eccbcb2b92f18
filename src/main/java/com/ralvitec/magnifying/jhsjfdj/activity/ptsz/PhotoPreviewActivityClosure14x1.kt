package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.content.Intent
import core.app.utils.utils.event.ChoiceDialog
import kotlinx.coroutines.CoroutineScope

class PhotoPreviewActivityClosure14x1(
    val activity: PhotoPreviewActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.onSaveCompleted()

        // 通知刷新
        ChoiceDialog.post("isrefresh", true)
        activity.setResult(999, Intent())
        activity.finish()
    }
}
