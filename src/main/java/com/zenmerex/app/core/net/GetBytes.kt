/*
 * Sends a GET on the shared client and returns the body bytes; readBodyBytes throws HttpException
 * on a non-success status.
 */
package com.zenmerex.app.core.net

import okhttp3.Request

/** GET the raw bytes at [url]. */
suspend fun getBytes(url: String, token: String?, headers: Map<String, String> = emptyMap()): ByteArray {
    val b = Request.Builder().url(url).get()
    if (token != null) b.header("Authorization", "Bearer $token")
    // header() replaces earlier values, so an Authorization entry in headers overrides the bearer
    // token.
    for ((k, v) in headers) b.header(k, v)
    return Http.awaitRead(Http.client.newCall(b.build()), ::readBodyBytes)
}
