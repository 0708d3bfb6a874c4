package com.zenmerex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

import com.zenmerex.app.core.net.Http
import com.zenmerex.app.ui.people.decodeImageBytes

import java.util.LinkedHashMap

// Loads an HTTP(S) picture once and keeps the *decoded* bitmap in a small process-wide
// cache (WebPictures), so reopening a screen shows it at once instead of showing the
// placeholder while it re-downloads.
/** Largest image we will pull into memory. */
private const val WEB_MAX_BYTES = 15 * 1024 * 1024

/** Download + decode one picture, memoising by URL+size. null on any failure. */
internal suspend fun loadWebPicture(
    url: String, maxSide: Int, headers: Map<String, String> = emptyMap(),
): ImageBitmap? {
    // maxSide is part of the key, so one URL requested at 720 and at 200 is decoded and cached
    // twice.
    val key = "$maxSide|$url"
    WebPictures.get(key)?.let { return it }
    // Any failure, including an over-size body, yields null and nothing is cached, so the next
    // call downloads again.
    val bmp = runCatching {
        val bytes = Http.getBytes(url, null, headers)
        if (bytes.size <= WEB_MAX_BYTES) decodeImageBytes(bytes, maxSide) else null
    }.getOrNull() ?: return null
    WebPictures.set(key, bmp)
    return bmp
}

@Composable
fun WebImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    maxSide: Int = 720,
    headers: Map<String, String> = emptyMap(),
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit,
) {
    // Only url restarts the load; a new url resets to null so the placeholder shows until it
    // decodes.
    val bmp = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) { bmp.value = url?.let { loadWebPicture(it, maxSide, headers) } }
    bmp.value?.let { b ->
        Image(b, contentDescription, modifier, contentScale = contentScale)
    } ?: placeholder()
}

/** Shared decoded-image cache (process-wide, not per screen); drops the oldest
 *  entries once it holds more than 48 pictures. */
private object WebPictures {
    private val kept = LinkedHashMap<String, ImageBitmap>()

    fun get(key: String): ImageBitmap? = synchronized(this) { kept[key] }

    fun set(key: String, bmp: ImageBitmap) {
        synchronized(this) {
            kept.remove(key) // a refreshed URL becomes the most-recent entry
            kept[key] = bmp
            // Keys iterate in insertion order and get never reorders them, so the first key is the
            // oldest one set, not the least read.
            while (kept.size > 48) kept.remove(kept.keys.first())
        }
    }
}
