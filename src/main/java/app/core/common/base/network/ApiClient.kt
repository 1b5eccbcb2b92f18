package app.core.common.base.network

import android.text.TextUtils
import app.core.common.base.util.ConfirmDialog
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object ApiClient {

    private const val METHOD_POST_JSON = 0
    private const val METHOD_POST_FORM = 1
    private const val METHOD_POST_MULTIPART = 2

    private val gsonHolder = lazy { Gson() }

    private val clientHolder = lazy {
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun createRequest(url: String): RequestBuilder {
        return RequestBuilder(url)
    }

    // --- 内部工具方法 ---
    internal fun getGson(): Gson = gsonHolder.value

    internal fun isValid(url: String, callback: ActivityCallbacks): Boolean {
        if (!ConfirmDialog.isNetworkAvailable()) {
            callback.onNoNetwork()
            return false
        }
        if (TextUtils.isEmpty(url)) {
            NetworkBootstrap.showError("请求地址不能为空")
            callback.onError()
            return false
        }
        return true
    }

    internal fun post(request: Request, callback: ActivityCallbacks) {
        getOkHttpClient().newCall(request).enqueue(ListenerCallback(callback))
    }

    fun getOkHttpClient(): OkHttpClient {
        return clientHolder.value
    }

    internal fun loggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        return interceptor
    }

    internal fun okHttp(call: Response, callback: ActivityCallbacks) {
        try {
            if (call.isSuccessful) {
                val responseBody = call.body?.string()
                if (responseBody != null) {
                    callback.onSuccess(responseBody)
                } else {
                    NetworkBootstrap.showError("Response body is null")
                    callback.onError()
                }
            } else {
                NetworkBootstrap.showError("Request failed with code: ${call.code}")
                callback.onError()
            }
        } catch (e: IOException) {
            NetworkBootstrap.showError("Error reading response: ${e.message}")
            callback.onError()
        } finally {
            call.close() // 确保资源释放
        }
    }

    // ========== 请求构造器 ==========
    class RequestBuilder(private val url: String) {
        private var method = METHOD_POST_JSON
        private var params: Map<String, String>? = null
        private var part: MultipartBody.Part? = null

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

        fun build(): Request {
            val requestBody: RequestBody? = when (method) {
                METHOD_POST_JSON -> {
                    val jsonBody = getGson().toJson(params ?: emptyMap())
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
                    builder.build()
                }
                else -> null
            }

            return Request.Builder()
                .url(url)
                .post(requestBody!!)
                .build()
        }

        fun enqueue(listener: ActivityCallbacks) {
            if (!isValid(url, listener)) return

            try {
                val request = build()
                post(request, listener)
            } catch (e: Exception) {
                NetworkBootstrap.showError("POST request failed: ${e.message}")
                listener.onError()
            }
        }
    }
}
