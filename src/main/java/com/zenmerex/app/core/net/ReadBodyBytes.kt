package com.zenmerex.app.core.net

import okhttp3.Response

/** Read a successful Response's body bytes; throws [HttpException] otherwise. */
internal suspend fun readBodyBytes(resp: Response): ByteArray {
    // The error body text goes into the exception; a missing body yields an empty array.
    if (!resp.isSuccessful) throw HttpException(resp.code, resp.body?.string().orEmpty())
    return resp.body?.bytes() ?: ByteArray(0)
}
