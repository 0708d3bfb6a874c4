/*
 * Produces PNG avatar files for assistant toast notifications, cached in an avatars folder under
 * the desktop cache directory. For a voice with a pack, of tries the pack's asset paths in order.
 * For each path it reuses a non-empty cached file or decodes the classpath resource at the scaled
 * pixel side and writes the AvatarSizes.face result as a PNG. If no path yields a file, or the
 * voice has no pack, letter draws a coloured circle with the name's initial. Any failure in of is
 * logged and returns null; pixels and image convert between BufferedImage and Pixels.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.image.AvatarSizes
import com.zenmerex.app.core.image.Pixels
import com.zenmerex.app.notify.AssistantVoice
import com.zenmerex.app.ui.assistants.decodePixels
import java.awt.Color
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object AvatarFiles {
    
    /**
     * Combined with the screen scale to give the pixel side that is part of each cached file name,
     * so every scale gets its own file.
     */
    const val TOAST_DP = 48f

    /**
     * The folder is recreated on every access, and the result of mkdirs is not checked.
     */
    private val dir: File
        get() = File(DesktopPaths.cacheDir, "avatars").apply { mkdirs() }

    
    fun of(voice: AssistantVoice, scale: Double = screenScale(), dir: File = AvatarFiles.dir): File? = runCatching {
        val side = AvatarSizes.side(TOAST_DP, scale.toFloat())
        voice.pack?.let { pack ->
            AssistantAvatars.assetPaths(pack)
                .firstNotNullOfOrNull { path ->
                    val out = File(dir, "${path.substringAfterLast('/').substringBeforeLast('.')}-$side.png")
                    // An empty cached file counts as missing and is rebuilt. For example, the path
                    // a/b/fox.png at side 96 is cached as fox-96.png.
                    if (out.exists() && out.length() > 0) return@firstNotNullOfOrNull out
                    // A resource missing from the classpath root skips to the next asset path.
                    val bytes = AvatarFiles::class.java.getResourceAsStream("/$path")?.use { it.readBytes() }
                        ?: return@firstNotNullOfOrNull null
                    decodePixels(bytes, side)?.let { p -> write(AvatarSizes.face(p, side), out) }
                    // If decoding returns null, nothing is written and this check yields null, so
                    // the search moves on to the next path.
                    out.takeIf { it.exists() && it.length() > 0 }
                }
        }
            ?: letter(voice, dir, side)
    }.onFailure { AppLog.w("AvatarFiles", "avatar for a toast", it) }.getOrNull()

    
    /**
     * Uses the default screen's horizontal transform scale, such as 1.5 at 150% scaling, and falls
     * back to 1.0 when the lookup throws or the scale is not positive.
     */
    fun screenScale(): Double =
        runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX }
            .getOrNull()?.takeIf { it > 0 } ?: 1.0

    
    /**
     * Copies every pixel row by row as packed ARGB ints, with a scanline stride equal to the
     * width; image performs the reverse.
     */
    internal fun pixels(img: BufferedImage) =
        Pixels(img.width, img.height, img.getRGB(0, 0, img.width, img.height, null, 0, img.width))

    internal fun image(p: Pixels) =
        BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, p.width, p.height, p.argb, 0, p.width) }

    private fun write(p: Pixels, out: File) {
        ImageIO.write(image(p), "png", out)
    }

    
    /**
     * Returns a cached file keyed by the initial's hash, the background colour in hex and the side
     * length, and draws it only on a miss.
     */
    fun letter(voice: AssistantVoice, dir: File = AvatarFiles.dir, size: Int = 128): File {
        val initial = AssistantAvatars.initial(voice.name)
        val bg = AssistantAvatars.color(voice.name, voice.pack)
        val out = File(dir, "letter-${initial.hashCode()}-${java.lang.Long.toHexString(bg)}-$size.png")
        if (out.exists() && out.length() > 0) return out
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        // The low 32 bits of bg are used as ARGB with alpha enabled, so the colour's alpha byte
        // affects the circle.
        g.color = Color(bg.toInt(), true); g.fillOval(0, 0, size, size)
        g.color = Color.WHITE
        g.font = Font("SansSerif", Font.BOLD, size / 2)
        val m = g.fontMetrics
        // The text is centred horizontally by its width and vertically by the font height, and
        // ascent is added to move from the top of the line to the baseline. For example, with size
        // 128 and height 74 the top is at 27, so the baseline is at 27 plus the ascent.
        g.drawString(initial, (size - m.stringWidth(initial)) / 2, (size - m.height) / 2 + m.ascent)
        g.dispose(); ImageIO.write(img, "png", out)
        return out
    }

}
