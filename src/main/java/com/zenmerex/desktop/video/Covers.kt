/*
 * Builds a small preview from a camera frame by cropping, rotating and shrinking the area onto a
 * temporary raster surface. The Skia image and surface are closed in finally blocks, so only the
 * returned Compose bitmap outlives the call.
 */
package com.zenmerex.desktop.video

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/** Превью кадра камеры: видимая область, повёрнутая и уменьшенная. */
internal object Covers {

    /**
     * Вырезает [area] из [bmp], поворачивает на [rotation] градусов и вписывает длинной стороной
     * в [side], не увеличивая.
     */
    fun scaled(bmp: Bitmap, area: Area, rotation: Int, side: Int): ImageBitmap? {
        val image = Image.makeFromBitmap(bmp)
        return try {
            val turned = rotation % 180 != 0
            // Размеры области после поворота.
            val w0 = if (turned) area.h else area.w
            val h0 = if (turned) area.w else area.h
            // Factor is capped at 1, so small areas are never enlarged. For example, area 640x480
            // with rotation 90 and side 320 gives w0=480, h0=640, factor 0.5 and output 240x320.
            val factor = min(1f, side.toFloat() / max(w0, h0))
            val w = (w0 * factor).toInt().coerceAtLeast(1)
            val h = (h0 * factor).toInt().coerceAtLeast(1)
            val surface = Surface.makeRasterN32Premul(w, h)
            try {
                val canvas = surface.canvas
                canvas.translate(w / 2f, h / 2f)
                canvas.rotate(rotation.toFloat())
                // The destination rect is laid out before rotation around the centre, so for
                // quarter turns its sides are swapped back to the area's orientation.
                val dw = if (turned) h.toFloat() else w.toFloat()
                val dh = if (turned) w.toFloat() else h.toFloat()
                canvas.drawImageRect(
                    image,
                    Rect.makeXYWH(area.x.toFloat(), area.y.toFloat(), area.w.toFloat(), area.h.toFloat()),
                    Rect.makeXYWH(-dw / 2, -dh / 2, dw, dh),
                    SamplingMode.LINEAR, Mf.opaquePaint(), true,
                )
                surface.makeImageSnapshot().toComposeImageBitmap()
            } finally {
                surface.close()
            }
        } finally {
            image.close()
        }
    }
}
