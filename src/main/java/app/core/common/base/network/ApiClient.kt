/*
 * Builds and sends POST requests through one shared OkHttp client, with a JSON, form or multipart
 * form body. A caller gets a RequestBuilder from createRequest, sets the method, params, an
 * optional part and a retry count, then calls enqueue. That checks the network and URL through
 * isValid, builds the Request and hands it to post, which queues the call with a ListenerCallback
 * made from the caller's callback. deliverResponse turns a finished Response into onSuccess with
 * the body text or onError, both posted to the main thread. The client and Gson are each created
 * lazily on first use and then shared by every builder.
 */
package app.core.common.base.network

import android.text.TextUtils
import app.core.sdk.common.network.ListenerCallback
import app.core.sdk.common.network.runOnMain
import com.ralvitec.magnifying.jhsjfdj.util.NetworkUtils
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object ApiClient {

    /**
     * Values for RequestBuilder.setMethod, which picks the branch in build.
     */
    const val METHOD_POST_JSON = 0
    const val METHOD_POST_FORM = 1
    const val METHOD_POST_MULTIPART = 2

    private val gsonHolder = lazy { Gson() }

    /**
     * Kotlin's default lazy is synchronized, so the client is built once. api.host is read only
     * then, so setting it later has no effect on this process.
     */
    private val clientHolder = lazy {
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .apply { System.getProperty("api.host")?.let { addInterceptor(redirectTo(it)) } }
            .build()
    }

    @JvmStatic
    fun createRequest(url: String): RequestBuilder {
        return RequestBuilder(url)
    }

    // --- 内部工具方法 ---
    internal fun getGson(): Gson = gsonHolder.value

    /**
     * The network check comes first, so with no network an empty URL gets onNoNetwork, not
     * onError.
     */
    internal fun isValid(url: String, callback: RequestCallback): Boolean {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onNoNetwork()
            return false
        }
        if (TextUtils.isEmpty(url)) {
            NetworkLogger.logError("请求地址不能为空")
            callback.onError()
            return false
        }
        return true
    }

    internal fun post(request: Request, callback: RequestCallback, retries: Int = 0) {
        // The retry count is stored on the ListenerCallback before the call is queued; it defaults
        // to 0.
        getOkHttpClient().newCall(request).enqueue(ListenerCallback(callback).also { it.retries = retries })
    }

    /** Sends every request to host:port on this machine instead, path and query kept (setting api.host). */
    private fun redirectTo(hostPort: String) = Interceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http")
            .host(hostPort.substringBefore(':')).port(hostPort.substringAfter(':').toInt()).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }

    fun getOkHttpClient(): OkHttpClient {
        return clientHolder.value
    }

    internal fun loggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        // BASIC logs only the request and response lines, not headers or bodies.
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        return interceptor
    }

    /** Reads the answer on the calling thread; the callback runs on the main thread. */
    internal fun deliverResponse(response: Response, callback: RequestCallback) {
        try {
            if (response.isSuccessful) {
                // string() reads and consumes the body, so it can be read only once; the finally
                // block closes the response on every path.
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    runOnMain { callback.onSuccess(responseBody) }
                } else {
                    NetworkLogger.logError("Response body is null")
                    runOnMain { callback.onError() }
                }
            } else {
                NetworkLogger.logError("Request failed with code: ${response.code}")
                runOnMain { callback.onError() }
            }
        } catch (e: IOException) {
            NetworkLogger.logError("Error reading response: ${e.message}")
            runOnMain { callback.onError() }
        } finally {
            response.close() // 确保资源释放
        }
    }

    // ========== 请求构造器 ==========
    class RequestBuilder(private val url: String) {
        private var method = METHOD_POST_JSON
        /**
         * Each withParams call replaces the whole map; later calls do not merge with earlier ones.
         */
        private var params: Map<String, String>? = null
        /**
         * Used only by the multipart branch; JSON and form bodies ignore it.
         */
        private var part: MultipartBody.Part? = null
        private var retries = 0

        fun setMethod(method: Int): RequestBuilder {
            this.method = method
            return this
        }

        fun withParams(params: Map<String, String>): RequestBuilder {
            this.params = params
            return this
        }

        fun withPart(part: MultipartBody.Part): RequestBuilder {
            this.part = part
            return this
        }

        /** n more tries after an IO failure. */
        fun retry(n: Int): RequestBuilder {
            this.retries = n
            return this
        }

        fun build(): Request {
            val requestBody: RequestBody? = when (method) {
                METHOD_POST_JSON -> {
                    // Null params serialize as an empty JSON object, {}.
                    val jsonBody = getGson().toJson(params ?: emptyMap<String, String>())
                    RequestBody.create("application/json; charset=utf-8".toMediaType(), jsonBody)
                }
                METHOD_POST_FORM -> {
                    val formBuilder = FormBody.Builder()
                    params?.forEach { (key, value) ->
                        formBuilder.add(key, value)
                    }
                    formBuilder.build()
                }
                METHOD_POST_MULTIPART -> {
                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    params?.forEach { (key, value) ->
                        builder.addFormDataPart(key, value)
                    }
                    part?.let {
                        builder.addPart(it)
                    }
                    // OkHttp's MultipartBody.Builder throws if no part was added, so with no
                    // params and no part this fails and enqueue reports onError.
                    builder.build()
                }
                else -> null
            }

            return Request.Builder()
                .url(url)
                .post(requestBody!!)
                .build()
        }

        fun enqueue(listener: RequestCallback) {
            if (!isValid(url, listener)) return

            // The catch covers build and post, for example a malformed URL rejected by
            // Request.Builder. Here onError runs on the calling thread, not through runOnMain as
            // in deliverResponse.
            try {
                val request = build()
                post(request, listener, retries)
            } catch (e: Exception) {
                NetworkLogger.logError("POST request failed: ${e.message}")
                listener.onError()
            }
        }
    }
}
