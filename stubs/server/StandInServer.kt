// Stand-in for the remote services the app calls (Baidu token, general OCR, picture translation; the feedback address): a local HTTP server.
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** One request as it reached the server: form or multipart fields, uploaded files, and the raw body. */
class Received(
    val path: String,
    val query: String?,
    val fields: Map<String, String>,
    val files: Map<String, ByteArray>,
    val body: String
)

class StandInServer private constructor(private val server: HttpServer) {
    val port: Int get() = server.address.port
    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val logId = AtomicLong(System.currentTimeMillis())
    private val gson = Gson()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val bytes = exchange.requestBody.readBytes()
            val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            val fields = mutableMapOf<String, String>()
            val files = mutableMapOf<String, ByteArray>()
            if (type.startsWith("application/x-www-form-urlencoded")) {
                fields += parseForm(String(bytes, Charsets.UTF_8))
            } else if (type.startsWith("multipart/form-data")) {
                val boundary = type.substringAfter("boundary=", "").trim('"')
                parseMultipart(bytes, boundary, fields, files)
            }
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery
            val request = Received(path, query, fields, files, String(bytes, Charsets.UTF_8))
            received += request
            log(request)

            val params = parseForm(query ?: "") + fields
            val token = params["access_token"]
            val (status, answer) = when (path) {
                "/oauth/2.0/token" -> token(params["grant_type"])
                "/rest/2.0/ocr/v1/general_basic" -> 200 to ocr(token, fields["image"])
                "/file/2.0/mt/pictrans/v1" -> 200 to pictrans(token, fields, files["image"])
                "/api/feedback" -> 200 to mapOf("code" to 200, "msg" to "success")
                else -> 404 to null
            }
            reply(exchange, status, answer)
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, null)
        }
    }

    /**
     * Only grant_type is checked, so any client_id and client_secret get a token, where the real
     * token endpoint rejects unknown credentials; the token is kept in memory and is never checked
     * for expiry, whatever expires_in says.
     */
    private fun token(grantType: String?): Pair<Int, Map<String, Any>> {
        if (grantType != "client_credentials") {
            return 400 to mapOf("error" to "unsupported_grant_type", "error_description" to "The authorization grant type is not supported")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens += token
        return 200 to mapOf("access_token" to token, "expires_in" to 2592000)
    }

    private fun ocr(token: String?, image: String?): Map<String, Any> {
        if (token == null || token !in tokens) return tokenError()
        // Only the image field is read, so other options the real OCR endpoint accepts, such as
        // url or language_type, are ignored, and the text comes from a local tesseract run.
        val bytes = image?.let { decodeBase64(it) } ?: return mapOf("error_code" to 216100, "error_msg" to "invalid param")
        val lines = recognise(bytes) ?: return mapOf("error_code" to 216201, "error_msg" to "image format error")
        return mapOf(
            "log_id" to logId.incrementAndGet(),
            "words_result_num" to lines.size,
            "words_result" to lines.map { mapOf("words" to it) },
            "direction" to 0
        )
    }

    // No translation model is served: the picture comes back as it was sent, with its recognised text as the source;
    // a picture with no text in it gets no picture back.
    private fun pictrans(token: String?, fields: Map<String, String>, image: ByteArray?): Map<String, Any> {
        if (token == null || token !in tokens) return tokenError()
        if (image == null || image.isEmpty()) return mapOf("error_code" to 216100, "error_msg" to "invalid param")
        val lines = recognise(image).orEmpty()
        val data = mapOf(
            "from" to (fields["from"] ?: ""),
            "to" to (fields["to"] ?: ""),
            "pasteImg" to if (lines.isEmpty()) "" else Base64.getEncoder().encodeToString(image),
            "sumSrc" to lines.joinToString("\n"),
            "sumDst" to "",
            "content" to emptyList<Any>()
        )
        return mapOf("error_code" to 0, "error_msg" to "success", "data" to data)
    }

    private fun tokenError() = mapOf("error_code" to 110, "error_msg" to "Access token invalid or no longer valid")

    private fun decodeBase64(text: String): ByteArray? =
        try {
            Base64.getMimeDecoder().decode(text).takeIf { it.isNotEmpty() }
        } catch (e: IllegalArgumentException) {
            null
        }

    /** Lines of text tesseract reads in the picture, or null when it cannot read the picture. */
    private fun recognise(image: ByteArray): List<String>? {
        val file = File.createTempFile("standin-ocr", ".img")
        try {
            file.writeBytes(image)
            val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "chi_sim+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val text = process.inputStream.readBytes().toString(Charsets.UTF_8)
            if (process.waitFor() != 0) return null
            return text.lines().map { it.trim().replace(CJK_GAP, "") }.filter { it.isNotEmpty() }
        } finally {
            file.delete()
        }
    }

    private fun parseForm(text: String): Map<String, String> =
        text.split('&').filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun parseMultipart(bytes: ByteArray, boundary: String, fields: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        for (part in String(bytes, Charsets.ISO_8859_1).split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            val name = NAME.find(headers)?.groupValues?.get(1) ?: continue
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if ("filename=" in headers) files[name] = content else fields[name] = String(content, Charsets.UTF_8)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, answer: Any?) {
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            val out = gson.toJson(answer).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
            exchange.sendResponseHeaders(status, out.size.toLong())
            exchange.responseBody.write(out)
        }
        exchange.close()
    }

    private fun log(request: Received) {
        val fields = request.fields.mapValues { (_, v) -> if (v.length > 80) v.take(80) + "…(${v.length} chars)" else v }
        val files = request.files.mapValues { (_, v) -> "${v.size} bytes" }
        val body = if (fields.isEmpty() && files.isEmpty()) " body=" + request.body.take(2000) else ""
        println("[stand-in server] ${request.path} fields=$fields files=$files$body")
    }

    companion object {
        private val CJK_GAP = Regex("(?<=[\\p{IsHan}\\u3000-\\u303f\\uff00-\\uffef])\\s+(?=[\\p{IsHan}\\u3000-\\u303f\\uff00-\\uffef])")
        private val NAME = Regex("\\bname=\"([^\"]*)\"")

        fun start(port: Int = 0): StandInServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val standIn = StandInServer(server)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            return standIn
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: 8765)
            println("[stand-in server] listening on 127.0.0.1:${server.port}")
        }
    }
}
