package com.zenmerex.app.core.update

import com.zenmerex.app.core.net.appendTo
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** HTTP transport of the update channel. */
internal object UpdateChannelHttp {

    /**
     * Built on first use and then shared by every request this object makes.
     */
    private val http by lazy {
        // Downloads may be slow, so the read timeout is generous.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).build()
    }

    fun get(url: String): ByteArray {
        // no-cache asks caches along the way to revalidate, so a stale copy is not served.
        val req = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
        // use closes the response on every path, including the thrown IOException.
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("$url: HTTP ${r.code}")
            return r.body!!.bytes()
        }
    }

    /**
     * Download [url] into [part], asking for the bytes from [from] on when [from] is above 0.
     * Returns what `appendTo` reports for the written file.
     *
     * If the server ignores the Range and sends the whole file, writing starts at offset 0
     * instead of [from], so the existing bytes are replaced rather than appended to.
     *
     * [name] labels HTTP errors; [progress] receives the count reported while writing and [size].
     */
    suspend fun downloadInto(
        url: String, part: File, from: Long, name: String, size: Long,
        progress: (Long, Long) -> Unit,
    ): Long {
        // When from is 0 no Range header is sent, so the whole file is requested and written from
        // offset 0.
        val req = Request.Builder().url(url)
            .also { if (from > 0) it.header("Range", "bytes=$from-") }
            .build()
        return http.newCall(req).execute().use { r ->
            val base = when (r.code) {
                // 206 = the server understood the Range: append.
                206 -> from
                // 200 = it ignored it: replace, don't append.
                200 -> 0L
                else -> throw IOException("$name: HTTP ${r.code}")
            }
            r.appendTo(part, base) { now -> progress(now, size) }
        }
    }
}
