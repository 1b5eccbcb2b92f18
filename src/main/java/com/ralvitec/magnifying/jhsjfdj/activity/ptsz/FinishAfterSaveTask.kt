/*
 * Runs after a save: calls onSaveCompleted, posts "isrefresh" true on the EventBus, sets result
 * code 999 with an empty intent, and finishes the preview.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.content.Intent
import com.ralvitec.magnifying.jhsjfdj.util.EventBus
import kotlinx.coroutines.CoroutineScope

class FinishAfterSaveTask(
    val activity: PhotoPreviewActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.onSaveCompleted()

        // 通知刷新
        EventBus.post("isrefresh", true)
        activity.setResult(999, Intent())
        activity.finish()
    }
}
