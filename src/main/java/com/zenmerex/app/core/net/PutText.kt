/*
 * Sends text as a PUT body with the given content type and no Authorization header, and throws
 * HttpException on a non-success status.
 */
package com.zenmerex.app.core.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun putText(url: String, text: String, contentType: String) {
    val req = Request.Builder().url(url).put(text.toRequestBody(contentType.toMediaType())).build()
    // use closes the response, and the body is read only when building the error.
    Http.await(Http.client.newCall(req)).use { resp ->
        if (!resp.isSuccessful) throw HttpException(resp.code, resp.body?.string().orEmpty())
    }
}
