package com.zenmerex.desktop.node

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends a JSON [method] request to [url] with the given [headers] on the shared
 * [NodeRemote.Http] default client, bounded by a call timeout of [timeoutMs], and
 * returns the status code and body. A POST without a body sends an empty JSON body.
 */
private suspend fun httpCall(
    bodyText: String?, method: String, url: String, timeoutMs: Long, headers: Map<String, String>,
): Pair<Int, String> {
    val json = "application/json".toMediaType()
    // OkHttp rejects a POST with a null body, so POST gets an empty JSON body; other methods send
    // none.
    val body = bodyText?.toRequestBody(json) ?: if (method == "POST") "".toRequestBody(json) else null
    val request = Request.Builder().url(url).method(method, body).apply {
        headers.forEach { (name, value) -> header(name, value) }
    }.build()
    // newBuilder shares the default client's pool and dispatcher; only this call's timeout
    // differs.
    val response = NodeRemote.Http.Default.client.newBuilder()
        .callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        .newCall(request).execute()
    // use closes the response even if reading the body throws.
    return response.use { it.code to (it.body?.string() ?: "") }
}
