/*
 * Sends one piece of a larger upload as a PUT on the slow client, tells the server where the piece
 * starts through the X-Upload-Offset header, and returns the reply parsed as JSON.
 */
package com.zenmerex.app.core.net

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun putPiece(
    url: String,
    bytes: ByteArray,
    contentType: String,
    offset: Long,
    token: String?,
): JsonElement {
    // The offset is sent as a decimal string, so offset 4194304 becomes the header value
    // "4194304".
    val b = Request.Builder().url(url)
        .put(bytes.toRequestBody(contentType.toMediaType()))
        .header("X-Upload-Offset", offset.toString())
    if (token != null) b.header("Authorization", "Bearer $token")
    Http.await(Http.slow.newCall(b.build())).use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw HttpException(resp.code, text)
        // A blank reply gives JsonNull; any other text must be valid JSON or the parse throws.
        return if (text.isBlank()) JsonNull else HJson.parseToJsonElement(text)
    }
}
