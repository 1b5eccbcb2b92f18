package app.core.sdk.common.network

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import app.core.common.base.network.ActivityCallbacks
import app.core.common.base.network.ApiClient
import app.core.common.base.network.NetworkBootstrap

class ListenerCallback(val listener: ActivityCallbacks) : Callback {
    var retries = 0

    override fun onFailure(call: Call, e: IOException) {
        if (retries-- > 0) {
            call.clone().enqueue(this)
            return
        }
        NetworkBootstrap.showError("Network request failed: ${e.message}")
        runOnMain { listener.onError() }
    }

    // The body is read here, on OkHttp's thread; ApiClient.okHttp hands the outcome to the main thread.
    override fun onResponse(call: Call, response: Response) {
        ApiClient.okHttp(response, listener)
    }
}
