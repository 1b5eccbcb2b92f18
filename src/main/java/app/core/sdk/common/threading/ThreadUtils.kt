/*
 * Posts runnables to the main thread through one handler bound to the main looper.
 */
package app.core.sdk.common.threading

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(runnable: Runnable) {
        mainHandler.post(runnable)
    }
}
