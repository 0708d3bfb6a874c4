package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.image.ImageScale
import java.awt.Window
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * Sets the application icon on a window as real pixels, in every size of [SIDES].
 */
object WindowIcons {

    fun install(window: Window) {
        val icons = images
        // An empty list means the icon could not be read, and the window is then left as it is.
        if (icons.isNotEmpty()) {
            window.iconImages = icons
        }
    }

    /**
     * The bundled icon downscaled to each of [SIDES], kept in memory; empty when the
     * resource can't be read.
     */
    val images: List<BufferedImage> by lazy {
        runCatching {
            val source = WindowIcons::class.java
                .getResourceAsStream("/zenmerex.png")!!
                .use(ImageIO::read)
            val master = AvatarFiles.pixels(source)
            // Each size scales from the same master, so the sixteen-pixel icon comes straight from
            // the full image.
            SIDES.map { AvatarFiles.image(ImageScale.downscale(master, it, it)) }
        }.onFailure { AppLog.w("WindowIcons", "app icon sizes", it) }
            .getOrDefault(emptyList())
    }

    val SIDES = intArrayOf(16, 20, 24, 32, 40, 48, 64, 96, 128, 256)
}
