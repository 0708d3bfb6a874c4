package com.zenmerex.app.core.net

import okhttp3.Request
import java.io.File

/** Fetch one chunk of a download starting at byte [from] with a Range request;
 *  when [size] is known the range ends at most 2 MiB after [from]. */
suspend fun downloadChunk(
    size: Long?,
    url: String,
    from: Long,
    token: String?,
    part: File,
    progress: (got: Long) -> Unit,
): Boolean {
    // Range end is inclusive, hence the -1. Example: size 5,000,000, from 4,000,000 gives to =
    // 4,999,999.
    val to = size?.let { minOf(it, from + 2_097_152L) - 1 }
    val b = Request.Builder().url(url).get()
    if (token != null) b.header("Authorization", "Bearer $token")
    // With unknown size and from 0, no Range is sent and the whole body is requested.
    when {
        to != null -> b.header("Range", "bytes=$from-$to")
        from > 0 -> b.header("Range", "bytes=$from-")
    }
    val call = Http.slow.newCall(b.build())
    return Http.awaitRead(call) { resp ->
        readChunk(size, from, part, progress)(resp)
    }
}
