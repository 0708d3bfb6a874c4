package com.zenmerex.app.ui.assistants

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.image.AvatarSizes
import com.zenmerex.app.core.image.Pixels
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

/** Process-wide cache of decoded, already-cropped avatar faces, keyed by size and path. */
internal object AvatarCache {

    /**
     * Optional because ConcurrentHashMap rejects null values; an empty one marks a failed path so
     * it is never read again.
     */
    private val faces = ConcurrentHashMap<String, Optional<ImageBitmap>>()

    /**
     * Returns the face crop of the first path in [paths] whose asset can be read and decoded,
     * memoized by size and path. Pixels are read lazily through [read]. A path that yields
     * no image (missing asset or failed decode) is cached as empty and skipped.
     */
    fun get(paths: List<String>, side: Int, read: (String) -> Pixels?): ImageBitmap? {
        for (path in paths) {
            // The key looks like "64@faces/a.png", so each side gets its own crop of the same
            // asset.
            val image = faces.getOrPut("$side@$path") {
                Optional.ofNullable(
                    runCatching { read(path)?.let { AvatarSizes.face(it, side).toImageBitmap() } }.getOrNull()
                )
            }
            if (image.isPresent) return image.get()
        }
        return null
    }
}
