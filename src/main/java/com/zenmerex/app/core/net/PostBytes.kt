/*
 * Uploads a byte array as an octet-stream POST on the shared client and returns the reply parsed
 * as JSON.
 */
package com.zenmerex.app.core.net

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun postBytes(url: String, bytes: ByteArray, token: String?): JsonElement {
    val b = Request.Builder().url(url).post(bytes.toRequestBody(Http.OCTETS))
    if (token != null) b.header("Authorization", "Bearer $token")
    Http.await(Http.client.newCall(b.build())).use { resp ->
        val text = resp.body?.string().orEmpty()
        // The body is read before the status check so that the server's error text goes into
        // HttpException.
        if (!resp.isSuccessful) throw HttpException(resp.code, text)
        // A blank reply, such as an empty body, yields JsonNull instead of a parse failure.
        return if (text.isBlank()) JsonNull else HJson.parseToJsonElement(text)
    }
}
