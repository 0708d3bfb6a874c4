package com.zenmerex.app.ui.emoji

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Font
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface
import org.jetbrains.skia.impl.use

/**
 * Render-tests a *colour* emoji font: draw a smiley with [typeface] and require that it comes out
 * as colour glyphs, judged by the number of saturated yellow pixels in the result.
 */
internal fun drawsColourEmoji(typeface: Typeface): Boolean =
    Surface.makeRasterN32Premul(CANARY_SIZE, CANARY_SIZE).use { surface ->
        surface.canvas.clear(0)
        // A 48-point glyph drawn at x 4 with baseline 52 fits the 64 px surface and leaves 12 px
        // below the baseline.
        Font(typeface, CANARY_FONT_SIZE).use { font ->
            Paint().use { paint ->
                surface.canvas.drawString("😀", CANARY_PAD, CANARY_BASELINE, font, paint)
            }
        }
        val colourPixels = surface.makeImageSnapshot().use { image ->
            Bitmap.makeFromImage(image).use { bitmap ->
                var yellow = 0
                // Scans all 64 × 64 = 4096 pixels.
                for (y in 0 until CANARY_SIZE) {
                    for (x in 0 until CANARY_SIZE) {
                        val argb = bitmap.getColor(x, y)
                        // Shift then mask to 0xFF, so each channel falls in 0..255.
                        val a = (argb ushr 24) and 0xFF
                        val r = (argb ushr 16) and 0xFF
                        val g = (argb ushr 8) and 0xFF
                        val b = argb and 0xFF
                        // Opaque, saturated yellow: high red, fairly high green, little blue.
                        if (a > 200 && r > 180 && g > 120 && b < 110) {
                            yellow++
                        }
                    }
                }
                yellow
            }
        }
        // A monochrome fallback glyph yields no such pixels; a colour glyph yields many.
        colourPixels > CANARY_MIN_COLOUR_PIXELS
    }

private const val CANARY_SIZE = 64
private const val CANARY_FONT_SIZE = 48f
private const val CANARY_PAD = 4f
private const val CANARY_BASELINE = 52f
/**
 * 80 of 4096 pixels is about 2% of the surface.
 */
private const val CANARY_MIN_COLOUR_PIXELS = 80
