/*
 * Sends HTTP requests to the configured base URL for GET, JSON POST, multipart POST and DELETE,
 * each run on the IO dispatcher. The typed get, postJson and postMultipart hand the body text from
 * their Raw counterparts to a caller-supplied parse function. Each request method goes through
 * request, which builds the URL, attaches stored cookies, sends the body, reads the reply and
 * captures new cookies, so the CookieJar is session state shared by all calls. Any status outside
 * 200..299 becomes an ApiException built from the reply text and code.
 */
package cn.rw.classroom.core

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiClient(context: Context) {
    /**
     * Read before each request is sent and updated after each reply arrives.
     */
    private val cookies = CookieJar(context)

    suspend fun <T> get(
        path: String,
        query: Map<String, String> = emptyMap(),
        parse: (String) -> T
    ): T {
        return parse(getRaw(path, query))
    }

    suspend fun <T> postJson(
        path: String,
        body: Map<String, Any?>,
        parse: (String) -> T
    ): T {
        return parse(postJsonRaw(path, body))
    }

    suspend fun delete(path: String) = withContext(Dispatchers.IO) {
        val (code, text) = request(path, "DELETE", emptyMap(), null, null)
        // A successful reply body is discarded, so delete returns Unit.
        if (code !in 200..299) throw ApiException(DtoParser.errorMessage(text, code))
    }

    suspend fun <T> postMultipart(
        path: String,
        fields: Map<String, String>,
        keepMedia: List<String> = emptyList(),
        files: List<UploadFile> = emptyList(),
        parse: (String) -> T
    ): T {
        return parse(postMultipartRaw(path, fields, keepMedia, files))
    }

    suspend fun getRaw(path: String, query: Map<String, String> = emptyMap()): String = withContext(Dispatchers.IO) {
        val (code, text) = request(path, "GET", query, null, null)
        if (code !in 200..299) throw ApiException(DtoParser.errorMessage(text, code))
        text
    }

    suspend fun postJsonRaw(path: String, body: Map<String, Any?>): String = withContext(Dispatchers.IO) {
        val jsonBody = JSONObject().apply {
            body.forEach { (key, value) -> put(key, value) }
        }
        val (code, text) = request(path, "POST", emptyMap(), jsonBody.toString().toByteArray(), "application/json; charset=utf-8")
        if (code !in 200..299) throw ApiException(DtoParser.errorMessage(text, code))
        text
    }

    suspend fun postMultipartRaw(
        path: String,
        fields: Map<String, String>,
        keepMedia: List<String>,
        files: List<UploadFile>
    ): String = withContext(Dispatchers.IO) {
        // A random UUID keeps the boundary from appearing inside field values or file bytes, where
        // it would end a part early.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val out = ByteArrayOutputStream()
        fields.forEach { (name, value) ->
            out.writeField(boundary, "\r\n", name, value)
        }
        // Each id becomes its own part, so three ids send three parts all named keepMedia.
        keepMedia.forEach { mediaId ->
            out.writeField(boundary, "\r\n", "keepMedia", mediaId)
        }
        files.forEach { file ->
            out.write("--$boundary\r\n".toByteArray())
            out.write("Content-Disposition: form-data; name=\"${file.name}\"; filename=\"${file.filename}\"\r\n".toByteArray())
            out.write("Content-Type: ${file.mime}\r\n\r\n".toByteArray())
            out.write(file.data)
            out.write("\r\n".toByteArray())
        }
        // The closing delimiter needs the trailing two dashes to mark the last part as ended.
        out.write("--$boundary--\r\n".toByteArray())
        val (code, text) = request(
            path,
            "POST",
            emptyMap(),
            out.toByteArray(),
            "multipart/form-data; boundary=$boundary"
        )
        if (code !in 200..299) throw ApiException(DtoParser.errorMessage(text, code))
        text
    }

    fun clearSession() {
        cookies.clear()
    }

    private fun buildUrl(path: String, query: Map<String, String>): String {
        // Trimming the base's trailing slashes and the path's leading slashes leaves exactly one
        // slash, so "host/" plus "/x" gives "host/x".
        val base = ApiEnvironment.baseUrl.trimEnd('/')
        val params = LinkedHashMap(query)
        // Timestamp parameter keeps responses from being served from a cache
        params[""] = System.currentTimeMillis().toString()
        // Every key and value is URL-encoded as UTF-8, and the added timestamp means the URL
        // always carries a query string.
        val qs = params.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return "$base/${path.trimStart('/')}?$qs"
    }

    private fun request(
        path: String,
        method: String,
        query: Map<String, String>,
        body: ByteArray?,
        contentType: String?
    ): Pair<Int, String> {
        val connection = (URL(buildUrl(path, query)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 30_000
            requestMethod = method
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
            contentType?.let { setRequestProperty("Content-Type", it) }
            doInput = true
            // Cookies and headers are set before outputStream is opened, because opening the body
            // stream sends the headers and later changes to them are rejected.
            cookies.applyTo(this)
            if (body != null) {
                doOutput = true
                // Fixed-length mode sends a Content-Length header and streams the body instead of
                // buffering it in the connection.
                setFixedLengthStreamingMode(body.size)
                DataOutputStream(outputStream).use { it.write(body) }
            }
        }
        try {
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null when an error reply has no body, so the text falls back to
            // empty.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // This runs on error replies as well, so their cookies are kept.
            cookies.capture(connection)
            return responseCode to text
        } finally {
            // Runs even when reading throws, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Writes one text part: delimiter, disposition header, a blank line, then the value.
     */
    private fun ByteArrayOutputStream.writeField(boundary: String, separator: String, name: String, value: String) {
        write("--$boundary$separator".toByteArray())
        write(("Content-Disposition: form-data; name=\"$name\"$separator$separator").toByteArray())
        write("$value$separator".toByteArray())
    }
}
