package com.zenmerex.app.ui.games

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

// Gold crown: gradient-filled five-point outline with a darker stroke and a jewel on each tip.
@Composable fun Crown(modifier: Modifier) = Canvas(modifier) {
    // Points are fractions of the canvas, so a non-square size stretches the crown.
    val w = size.width; val h = size.height
    val c = Path().apply {
        moveTo(w * .08f, h * .86f); lineTo(w * .02f, h * .30f); lineTo(w * .30f, h * .55f); lineTo(w * .50f, h * .12f)
        lineTo(w * .70f, h * .55f); lineTo(w * .98f, h * .30f); lineTo(w * .92f, h * .86f); close()
    }
    drawPath(c, Brush.verticalGradient(listOf(Color(0xFFFFE7A0), Color(0xFFF2C14E), Color(0xFFC08A1E))))
    // Stroked after the fill so the outline stays on top.
    drawPath(c, Color(0xFF8A5A0E), style = Stroke(w * .035f))
    // Jewel centres repeat the path's three peak vertices; moving a peak means updating both.
    listOf(.02f to .30f, .50f to .12f, .98f to .30f).forEach { (x, y) -> drawCircle(Color(0xFFFFF4D2), w * .06f, Offset(w * x, h * y)) }
}
