/*
 * Both helpers queue the runnable through ThreadUtils.post; runOnMain simply delegates to
 * postOnMain.
 */
package app.core.sdk.common.network

import app.core.sdk.common.threading.ThreadUtils

fun postOnMain(runnable: Runnable) {
    ThreadUtils.post(runnable)
}

fun runOnMain(runnable: Runnable) {
    postOnMain(runnable)
}
