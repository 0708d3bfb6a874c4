/*
 * Draws a square region of a bitmap onto a fixed-size raster surface with linear sampling, reads
 * it back into a reused bitmap and copies the bytes to native memory. The surface, output bitmap
 * and paint are built once and reused by every call.
 */
package com.zenmerex.desktop.video

import com.sun.jna.Pointer
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

// Scales a square crop of a bitmap to side x side in one pass and copies the pixels out.
internal class Scaler(private val side: Int) {
    private val surface = Surface.makeRasterN32Premul(side, side)
    private val out = Bitmap().apply { allocPixels(ImageInfo(side, side, ColorType.N32, ColorAlphaType.PREMUL)) }
    private val paint = Mf.opaquePaint()

    fun scale(bmp: Bitmap, q: Square, dst: Pointer): Boolean {
        val image = Image.makeFromBitmap(bmp)
        image.use {
            // The source rect is the crop in bitmap pixels and is stretched or shrunk onto the
            // whole side x side surface.
            surface.canvas.drawImageRect(
                it,
                Rect.makeXYWH(q.x.toFloat(), q.y.toFloat(), q.side.toFloat(), q.side.toFloat()),
                Rect.makeWH(side.toFloat(), side.toFloat()),
                SamplingMode.LINEAR,
                paint,
                true,
            )
        }
        if (!surface.readPixels(out, 0, 0)) return false
        val pixels = out.peekPixels() ?: return false
        // N32 uses four bytes per pixel, so side 256 copies 262144 bytes into dst.
        Mf.copy(dst, Pointer(pixels.addr), side.toLong() * side * 4)
        return true
    }
}
