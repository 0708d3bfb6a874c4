/*
 * Provides the shared OkHttp clients and coroutine wrappers around them. await bridges OkHttp's
 * callback into a cancellable suspension. awaitRead builds on it to read the body on
 * Dispatchers.IO and close it after. request builds JSON calls on awaitRead and turns non-2xx
 * answers into HttpException. getBytes and putPiece forward to top-level functions of the same
 * package.
 */
package com.zenmerex.app.core.net

import com.zenmerex.app.core.crypto.HJson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** HTTP to the server and the outside, on one OkHttp client that routes node hosts through [Tunnels]. */
object Http {
    /**
     * Tunnels.install runs on the builder before the timeouts are set, and slow is made with
     * newBuilder, so both clients share the routing, the connection pool and the dispatcher.
     */
    val client: OkHttpClient = Tunnels.install(OkHttpClient.Builder())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** The same client with room for large pieces: downloads and uploads. */
    val slow: OkHttpClient = client.newBuilder()
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Public so callers can send raw bytes with it.
     */
    val OCTETS: MediaType = "application/octet-stream".toMediaType()
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /** Runs [call]; cancelling the coroutine cancels the call. The caller closes the response. */
    suspend fun await(call: Call): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Skipped once the coroutine is no longer active, because cancelling the call
                // makes it report a failure here too.
                if (cont.isActive) cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled before this resume lands, the lambda closes the
                // response so its connection is released.
                cont.resume(response) { _, r, _ -> r.close() }
            }
        })
    }

    /** Runs [call] and hands the response to [read] off the main thread; the response is closed after. */
    suspend fun <T> awaitRead(call: Call, read: suspend (Response) -> T): T =
        await(call).use { withContext(Dispatchers.IO) { read(it) } }

    /**
     * A JSON request: [body] is sent as JSON, [token] as a Bearer header, [headers] after it. Returns
     * the parsed answer (JsonNull for an empty one); a non-2xx answer throws [HttpException] with the
     * body text.
     */
    suspend fun request(
        method: String,
        url: String,
        token: String?,
        body: JsonElement? = null,
        headers: Map<String, String> = emptyMap(),
    ): JsonElement {
        // OkHttp requires a body for POST, PUT and PATCH, so without one they send an empty
        // JSON-typed body; other methods send none.
        val payload = body?.let { HJson.encodeToString(JsonElement.serializer(), it) }
            ?: if (method == "POST" || method == "PUT" || method == "PATCH") "" else null
        val b = Request.Builder().url(url).method(method, payload?.toRequestBody(JSON))
        // header() replaces any earlier value, so an Authorization entry in headers overrides the
        // token.
        if (token != null) b.header("Authorization", "Bearer $token")
        for ((k, v) in headers) b.header(k, v)
        return awaitRead(client.newCall(b.build())) { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read before the status check so the exception carries the server's error
            // text.
            if (!resp.isSuccessful) throw HttpException(resp.code, text)
            // A blank body, as in a 204 answer, gives JsonNull instead of a parse error.
            if (text.isBlank()) JsonNull else HJson.parseToJsonElement(text)
        }
    }

    /**
     * Forwards to the package-level getBytes with the same arguments.
     */
    suspend fun getBytes(url: String, token: String? = null, headers: Map<String, String> = emptyMap()): ByteArray =
        com.zenmerex.app.core.net.getBytes(url, token, headers)

    /** One piece of an upload at [offset], without a token; the answer as JSON. */
    suspend fun putPiece(url: String, bytes: ByteArray, offset: Long, contentType: String): JsonElement =
        com.zenmerex.app.core.net.putPiece(url, bytes, contentType, offset, null)
}
