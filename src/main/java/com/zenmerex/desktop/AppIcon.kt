/*
 * Wraps an ImageBitmap as a Compose Painter that reports the bitmap's pixel dimensions as its
 * intrinsic size and draws the whole bitmap scaled to fill whatever area it is given.
 */
package com.zenmerex.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

class AppIcon(private val base: ImageBitmap) : Painter() {
    override val intrinsicSize: Size =
        Size(base.width.toFloat(), base.height.toFloat())

    /**
     * The destination size is truncated to whole pixels, so a 31.7-pixel-wide area draws 31 pixels
     * wide.
     */
    override fun DrawScope.onDraw() {
        // Stretch the whole bitmap over the draw area.
        drawImage(base, IntOffset.Zero, IntSize(base.width, base.height), IntOffset.Zero, IntSize(size.width.toInt(), size.height.toInt()))
    }
}
