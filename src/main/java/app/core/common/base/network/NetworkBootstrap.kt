package app.core.common.base.network

import android.util.Log

/** The network layer's error log. */
object NetworkBootstrap {
    fun showError(message: String) {
        Log.e("ApiClient", message)
    }
}
