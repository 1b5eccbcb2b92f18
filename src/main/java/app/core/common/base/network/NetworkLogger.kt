package app.core.common.base.network

import android.util.Log

/** The network layer's error log. */
object NetworkLogger {
    fun logError(message: String) {
        Log.e("ApiClient", message)
    }
}
