/*
 * Loads chat backgrounds for desktop Compose: pattern masks from bundled PNG resources through
 * PatternCache, and wallpapers from a folder under the app data directory. Each loader runs in
 * produceState keyed on its name and the small flag, so changing either restarts loading off the
 * main thread on IO.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.zenmerex.app.ui.files.decodeImage
import com.zenmerex.desktop.DesktopPaths

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Starts from PatternCache.peek so a cached mask shows at once, and a null id gives null.
 */
@Composable
fun rememberPatternMask(id: String?, small: Boolean): ImageBitmap? = produceState(
    initialValue = PatternCache.peek(id, small),
    id, small,
) {
    value = id?.let {
        PatternCache.get(it, small) {
            withContext(Dispatchers.IO) {
                runCatching {
                    // A missing resource throws here, which runCatching turns into null.
                    val bytes = PatternCache::class.java.getResourceAsStream("/patterns/$it.png")!!.use { s -> s.readBytes() }
                    val img = Image.makeFromEncoded(bytes)
                    (if (small) img.scaled(4) else img).toComposeImageBitmap()
                }.getOrNull()
            }
        }
    }
}.value

private fun Image.scaled(by: Int): Image {
    // Integer division with a floor of one, so a 7x3 image becomes 1x1.
    val surface = Surface.makeRasterN32Premul((width / by).coerceAtLeast(1), (height / by).coerceAtLeast(1))
    surface.canvas.drawImageRect(this, Rect.makeWH(width.toFloat(), height.toFloat()),
        Rect.makeWH(surface.width.toFloat(), surface.height.toFloat()),
        SamplingMode.LINEAR, null, true)
    return surface.makeImageSnapshot()
}

@Composable
fun rememberWallpaperImage(name: String?, small: Boolean): ImageBitmap? = produceState<ImageBitmap?>(null, name, small) {
    val target = name?.let { File(wallpaperDir(), it) }
    value = target?.takeIf { it.exists() }?.let { withContext(Dispatchers.IO) { decodeImage(it, if (small) 480 else 2400) } }
}.value

/**
 * mkdirs runs on every call, so callers can write into the folder.
 */
fun wallpaperDir(): File = File(DesktopPaths.dataDir, "wallpapers").apply { mkdirs() }
