package app.core.sdk.common.network

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import app.core.sdk.common.host.activity.ActivityCallbacks

class ListenerCallback(val listener: ActivityCallbacks) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        NetworkLogger.logError("Network request failed: ${e.message}")
        runOnMain { listener.onRequestFailed() }
    }

    override fun onResponse(call: Call, response: Response) {
        runOnMain { ApiClient.deliverResponse(response, listener) }
    }
}
