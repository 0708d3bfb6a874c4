/*
 * Loads a GIF file into frames and returns null for oversized, non-GIF or unreadable files.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.image.GifFrames
import com.zenmerex.app.ui.GifPictures

import java.io.File

/**
 * GIF：头部魔数校验通过且体量不超过 12MB 才交给 [GifPictures] 按 1024 像素上限解帧；
 * 否则或出错时返回 null。
 */
internal class GifLoader(
    private val f: File,
) {
    suspend fun load(): GifPictures? =
        runCatching {
            val head = ByteArray(6)
            f.inputStream().use { it.read(head) }
            // Files over 12 MiB (12,582,912 bytes), or whose first six bytes fail the GIF check,
            // yield null before the full read.
            if (f.length() > 12 * 1024 * 1024L || !GifFrames.isGif(head)) {
                null
            } else {
                GifPictures.load(f.path, f.readBytes(), 1024)
            }
        }.getOrNull()
}
