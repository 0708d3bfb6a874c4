package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Presence

/**
 * Draws the portrait content, then a faint raster, the scanline sweep,
 * a vignette and, on top, the ringing noise or any remaining static.
 */
private fun ContentDrawScope.drawPortraitBackdrop(
    dark: Boolean, over: Boolean, motion: Boolean, ringing: Boolean,
    loud: Boolean, static: Animatable<Float, *>,
    sweep: androidx.compose.runtime.State<Float>,
    breath: androidx.compose.runtime.State<Float>,
) {
    // Content is drawn first so the raster, sweep, vignette and noise all layer over it.
    drawContent()
    // Faint horizontal raster every 3dp.
    val gStep = 3.dp.toPx()
    val gInk = if (dark) androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.17f)
               else androidx.compose.ui.graphics.Color(0xFF141846).copy(alpha = 0.06f)
    var gy = 0f
    while (gy < size.height) {
        // Stroke width is one pixel, not dp, so the raster stays a hairline at any density.
        drawLine(gInk, androidx.compose.ui.geometry.Offset(0f, gy),
            androidx.compose.ui.geometry.Offset(size.width, gy), 1f)
        gy += gStep
    }
    if (!over && motion) {
        // One soft scanline band moving down the portrait.
        val band = size.height * 0.26f
        // At sweep 0 the band sits fully above the portrait (top = -band), and at sweep 1 it sits
        // fully below (top = height), so it enters and leaves without a visible edge.
        val top = sweep.value * (size.height + band) - band
        drawRect(
            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                0f to androidx.compose.ui.graphics.Color.Transparent,
                0.7f to androidx.compose.ui.graphics.Color.White.copy(alpha = if (dark) 0.06f else 0.10f),
                0.94f to androidx.compose.ui.graphics.Color.White.copy(alpha = if (dark) 0.22f else 0.30f),
                1f to androidx.compose.ui.graphics.Color.Transparent,
                startY = top, endY = top + band,
            ),
            topLeft = androidx.compose.ui.geometry.Offset(0f, top),
            size = androidx.compose.ui.geometry.Size(size.width, band),
        )
    }
    // Radial vignette toward the edges.
    drawRect(brush = androidx.compose.ui.graphics.Brush.radialGradient(
        0.62f to androidx.compose.ui.graphics.Color.Transparent,
        1f to if (dark) androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.45f)
              else androidx.compose.ui.graphics.Color(0xFF0C1030).copy(alpha = 0.16f),
        center = center, radius = size.minDimension * 0.75f,
    ))
    // Ringing: noise plus three bright horizontal slabs; otherwise the
    // fading static, if any is left.
    if (ringing) {
        // Noise follows the breathing value only when loud, otherwise it holds at a fixed 0.5.
        snow(if (loud) breath.value else 0.5f, false)
        val slabs = listOf(0.31f to 2f, 0.55f to 1f, 0.74f to 3f)
        // Each slab's alpha is picked by matching its exact position literal, so moving a slab
        // here also needs the alpha test changed, or it falls to 0.35.
        slabs.forEachIndexed { _, (f, h) ->
            drawRect(
                color = androidx.compose.ui.graphics.Color.White.copy(alpha = if (f == 0.55f) 0.6f else if (f == 0.31f) 0.75f else 0.35f),
                topLeft = androidx.compose.ui.geometry.Offset(0f, size.height * f),
                size = androidx.compose.ui.geometry.Size(size.width, h.dp.toPx()),
            )
        }
    } else if (static.value > 0f) {
        snow(static.value)
    }
}

/** Short bright line across the middle of the portrait. */
private fun DrawScope.drawMidline() {
    val h = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f)
    drawLine(h, androidx.compose.ui.geometry.Offset(size.width * 0.3f, size.height / 2),
        androidx.compose.ui.geometry.Offset(size.width * 0.7f, size.height / 2),
        strokeWidth = 2.dp.toPx())
}

/** Portrait frame edge, then the corner brackets, dimmed when over or muted. */
private fun DrawScope.drawPortraitEdgeAndBrackets(
    presence: Presence, scheme: androidx.compose.material3.ColorScheme,
    tokens: com.zenmerex.app.ui.theme.AppTokens?, pad: androidx.compose.ui.unit.Dp,
    radius: androidx.compose.ui.unit.Dp, over: Boolean, ringing: Boolean,
    dash: androidx.compose.runtime.State<Float>,
) {
    // Without tokens, colours fall back to the material scheme.
    portraitEdge(presence, scheme.primary, tokens?.text50 ?: scheme.onSurfaceVariant,
        pad.toPx(), radius.toPx(), dash.value, over, ringing)
    portraitBrackets((radius + pad).toPx(),
        when {
            // Being over and having the mic off give the same dimmed bracket colour, and over is
            // checked first.
            over -> (tokens?.text ?: scheme.onSurface).copy(alpha = 0.26f)
            Presence.Mark.MicOff in presence.marks -> (tokens?.text ?: scheme.onSurface).copy(alpha = 0.26f)
            else -> scheme.primary
        }, ringing)
}

private fun SemanticsPropertyReceiver.unitButtonSemantics(description: String) {
    contentDescription = description
}
