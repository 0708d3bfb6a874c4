/*
 * Builds a reader for awaitRead that writes one ranged response into a part file through appendTo
 * and reports whether the download is complete.
 */
package com.zenmerex.app.core.net

import java.io.File
import okhttp3.Response

/**
 * Reader of one ranged response into [part]: 206 appends at [from], 200 (the server ignored the
 * Range) rewrites the file from 0, anything else throws [HttpException]. The reader returns whether
 * the file is complete: always when [size] is unknown (the rest was asked for), else once it holds
 * [size] bytes.
 */
fun readChunk(size: Long?, from: Long, part: File, progress: (got: Long) -> Unit): suspend (Response) -> Boolean =
    { resp ->
        val at = when (resp.code) {
            // For example, with from 1000 and size 5000, a 206 writes at 1000 and returns true
            // once appendTo reports 5000 or more.
            206 -> from
            // A 200 carries the whole file, so writing starts again at 0.
            200 -> 0L
            else -> throw HttpException(resp.code, resp.body?.string().orEmpty())
        }
        val have = resp.appendTo(part, at, progress)
        size == null || have >= size
    }
