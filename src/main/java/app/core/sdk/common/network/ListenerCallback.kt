package app.core.sdk.common.network

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import app.core.common.base.network.RequestCallback
import app.core.common.base.network.ApiClient
import app.core.common.base.network.NetworkLogger

class ListenerCallback(val listener: RequestCallback) : Callback {
    var retries = 0

    override fun onFailure(call: Call, e: IOException) {
        if (retries-- > 0) {
            call.clone().enqueue(this)
            return
        }
        NetworkLogger.logError("Network request failed: ${e.message}")
        runOnMain { listener.onError() }
    }

    // The body is read here, on OkHttp's thread; ApiClient.deliverResponse hands the outcome to the main thread.
    override fun onResponse(call: Call, response: Response) {
        ApiClient.deliverResponse(response, listener)
    }
}
