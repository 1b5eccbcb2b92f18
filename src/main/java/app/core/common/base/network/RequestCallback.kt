package app.core.common.base.network

/** The outcome of one request, delivered on the main thread. */
interface RequestCallback {
    fun onSuccess(result: String)
    fun onError()
    fun onNoNetwork()
}
