package com.ralvitec.magnifying.jhsjfdj

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import app.core.common.base.network.RequestCallback
import app.core.common.base.network.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /** What came back, and whether it came on the main thread. */
    private class Outcome : RequestCallback {
        var result: String? = null
        var onMain = false

        override fun onSuccess(result: String) = done(result)
        override fun onError() = done("error")
        override fun onNoNetwork() = done("no network")

        private fun done(r: String) {
            result = r
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
    }

    private val server get() = TestServer.server

    @Before
    fun startServer() {
        server.received.clear()
    }

    private fun send(builder: ApiClient.RequestBuilder): Outcome {
        val outcome = Outcome()
        builder.enqueue(outcome)
        repeat(100) {
            if (outcome.result != null) return outcome
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return outcome
    }

    @Test
    fun jsonFormAndMultipartRequestsReachTheServerAndTheBodyComesBackOnTheMainThread() {
        val json = send(ApiClient.createRequest("https://feedback.example/api/feedback").withParams(mapOf("content" to "字太小")))
        assertEquals("{\"code\":200,\"msg\":\"success\"}", json.result)
        assertTrue(json.onMain)
        assertEquals("{\"content\":\"字太小\"}", server.received.last().body)

        val form = send(
            ApiClient.createRequest("https://aip.baidubce.com/oauth/2.0/token").setMethod(ApiClient.METHOD_POST_FORM)
                .withParams(mapOf("grant_type" to "client_credentials", "client_id" to "id"))
        )
        assertTrue(form.result!!.contains("access_token"))
        assertEquals(mapOf("grant_type" to "client_credentials", "client_id" to "id"), server.received.last().fields)

        val picture = byteArrayOf(1, 2, 3, 4)
        send(
            ApiClient.createRequest("https://feedback.example/api/feedback").setMethod(ApiClient.METHOD_POST_MULTIPART)
                .withParams(mapOf("from" to "zh"))
                .withPart(MultipartBody.Part.createFormData("image", "a.png", picture.toRequestBody("image/png".toMediaType())))
        )
        assertEquals(mapOf("from" to "zh"), server.received.last().fields)
        assertTrue(picture.contentEquals(server.received.last().files["image"]))
    }

    @Test
    fun theAnswerIsReadBeforeTheMainThreadRuns() {
        val pool = ApiClient.getOkHttpClient().connectionPool
        pool.evictAll()
        val outcome = Outcome()
        ApiClient.createRequest("https://feedback.example/api/feedback").enqueue(outcome)
        // the main thread runs nothing meanwhile: the answer is read and its connection handed back all the same
        repeat(100) { if (pool.idleConnectionCount() == 0) Thread.sleep(50) }
        assertEquals(1, pool.idleConnectionCount())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("{\"code\":200,\"msg\":\"success\"}", outcome.result)
    }

    @Test
    fun anHttpErrorReachesOnError() {
        val outcome = send(
            ApiClient.createRequest("https://aip.baidubce.com/oauth/2.0/token").setMethod(ApiClient.METHOD_POST_FORM)
                .withParams(mapOf("grant_type" to "password"))
        )
        assertEquals("error", outcome.result)
        assertTrue(outcome.onMain)
    }

    @Test
    fun noNetworkOrAnEmptyUrlSendsNothing() {
        assertEquals("error", send(ApiClient.createRequest("")).result)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals("no network", send(ApiClient.createRequest("https://feedback.example/api/feedback")).result)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun retrySendsAgainAfterAnIoFailure() {
        // the part cannot be read on the first try (an IOException before anything is sent), on the second it can
        val flaky = object : RequestBody() {
            var reads = 0
            override fun contentType() = "text/plain".toMediaType()
            override fun contentLength(): Long = if (reads++ == 0) throw IOException("not readable yet") else 5
            override fun writeTo(sink: BufferedSink) {
                sink.writeUtf8("again")
            }
        }
        val outcome = send(
            ApiClient.createRequest("https://feedback.example/api/feedback").setMethod(ApiClient.METHOD_POST_MULTIPART)
                .withPart(MultipartBody.Part.createFormData("note", "n.txt", flaky)).retry(1)
        )
        assertEquals("{\"code\":200,\"msg\":\"success\"}", outcome.result)
        assertEquals(1, server.received.size)
        assertEquals("again", String(server.received[0].files["note"]!!))
    }
}
