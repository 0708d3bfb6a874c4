package com.zenmerex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.attafitamim.krop.core.crop.CropperStyle

/**
 * `CropperStyle` для аватара: всё берётся из базового стиля, кроме рамки —
 * она рисуется окружностью, вписанной в регион, с уголками по его углам.
 */
class AvatarCropperStyle(base: CropperStyle) : CropperStyle by base {
    override fun DrawScope.drawCropRect(region: Rect) {
        // The width is converted from dp on every draw, so the outline keeps the same physical
        // thickness at any screen density.
        val stroke = Stroke(width = 1.5.dp.toPx())
        // The oval fills the region's bounds, so it is a true circle only while the region is
        // square.
        drawOval(
            color = Color.White,
            topLeft = region.topLeft,
            size = region.size,
            style = stroke,
        )
        // уголки у каждого угла региона, направленные внутрь
        val arm = 14.dp.toPx()
        val widthPx = 3.dp.toPx()
        listOf(region.left, region.right).forEach { x ->
            listOf(region.top, region.bottom).forEach { y ->
                val dx = if (x == region.left) arm else -arm
                // Each arm points inward: it is positive from the left or top edge and negative
                // from the right or bottom. The bottom-right corner, for example, gets arms ending
                // at (right − arm, bottom) and (right, bottom − arm).
                val dy = if (y == region.top) arm else -arm
                drawLine(Color.White, Offset(x, y), Offset(x + dx, y), strokeWidth = widthPx)
                drawLine(Color.White, Offset(x, y), Offset(x, y + dy), strokeWidth = widthPx)
            }
        }
    }
}
