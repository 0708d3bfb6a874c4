package com.zenmerex.app.ui.assistants

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Presence

// Drawing helpers that paint the presence outline around a portrait: the edge ring and the corner brackets.
// Relies on a helper declared elsewhere in this file:
// fun DrawScope.portraitEdgeRing(pad: Float, rect: Size, radius: Float, strokeWidth: Float, color: Color, grow: Float = 0f, effect: PathEffect? = null)
private fun DrawScope.portraitEdge(
    presence: Presence,
    accent: Color,
    ink: Color,
    pad: Float,
    radius: Float,
    dash: Float,
    over: Boolean,
    ringing: Boolean,
) {
    if (over) return
    val rect = Size(size.width - pad * 2, size.height - pad * 2)
    val radiusPx = CornerRadius(radius, radius)
    val muted = presence.marks.contains(Presence.Mark.MicOff)

    // Mute takes precedence over every activity and over ringing.
    if (muted) {
        portraitEdgeRing(pad, rect, radius, 2.dp.toPx(), ink,
            effect = PathEffect.dashPathEffect(floatArrayOf(2.4f.dp.toPx(), 2.2f.dp.toPx())))
        return
    }

    when (presence.activity) {
        Presence.Activity.Speaking -> {
            // Concentric rings growing outward and fading.
            for (i in 1..6) {
                val drift = i * 2.5f.dp.toPx()
                // Alpha falls from 0.1 at i=1 to about 0.017 at i=6, while drift grows from 2.5dp
                // to 15dp, so outer rings are fainter.
                val a = 0.1f * (7 - i) / 6f
                portraitEdgeRing(pad, rect, radius, 3.dp.toPx(), accent.copy(alpha = a), drift)
            }
            portraitEdgeRing(pad, rect, radius, 3.dp.toPx(), accent.copy(alpha = 0.2f), 1.5f.dp.toPx())
            portraitEdgeRing(pad, rect, radius, 2.dp.toPx(), accent)
        }
        Presence.Activity.Thinking, Presence.Activity.Connecting -> {
            // A glow track with a light traveling around the perimeter, driven by dash.
            portraitEdgeRing(pad, rect, radius, 2.dp.toPx(), accent.copy(alpha = 0.22f))
            val perimeter = rect.width * 2 + rect.height * 2
            // Equal-length on and off intervals sum to the straight-sided perimeter, so one lit
            // segment covers 30% of it. The phase shifts that segment by dash laps, so dash going
            // 0→1 moves it about once around; rounded corners make the drawn path slightly
            // shorter.
            portraitEdgeRing(pad, rect, radius, 2.6f.dp.toPx(), accent,
                effect = PathEffect.dashPathEffect(floatArrayOf(perimeter * 0.3f, perimeter * 0.7f), -dash * perimeter))
        }
        else -> {
            // Ringing only matters here; Speaking, Thinking and Connecting ignore it.
            if (ringing || presence.activity == Presence.Activity.Listening ||
                presence.activity == Presence.Activity.Hearing
            ) {
                portraitEdgeRing(pad, rect, radius, 1.5f.dp.toPx(), accent.copy(alpha = 0.75f))
            } else {
                portraitEdgeRing(pad, rect, radius, 1.dp.toPx(), ink.copy(alpha = 0.3f))
            }
        }
    }
}

/** Corner brackets: a quarter arc at each corner, with a soft halo when hot. */
private fun DrawScope.portraitBrackets(frameRadius: Float, color: Color, hot: Boolean) {
    val arm = frameRadius + 8.dp.toPx()
    // A negative inset places each bracket 3dp outside the canvas edges.
    val inset = -3.dp.toPx()
    val stroke = 2.dp.toPx()
    val corners = listOf(
        Triple(Offset(inset, inset), 180f, Offset(0f, 0f)),
        Triple(Offset(size.width - inset - arm * 2, inset), 270f, Offset(0f, 0f)),
        Triple(Offset(size.width - inset - arm * 2, size.height - inset - arm * 2), 0f, Offset(0f, 0f)),
        Triple(Offset(inset, size.height - inset - arm * 2), 90f, Offset(0f, 0f)),
    )
    corners.forEach { (topLeft, start, _) ->
        val box = Size(arm * 2 - stroke, arm * 2 - stroke)
        val origin = Offset(topLeft.x + stroke / 2, topLeft.y + stroke / 2)
        if (hot) {
            // A soft halo under the bright corner.
            for (g in 1..3) {
                // Halo alpha 0.16, 0.08, ≈0.053, with widths stroke plus 3, 6 and 9dp.
                drawArc(color.copy(alpha = 0.16f / g), start, 90f, false, origin, box,
                    style = Stroke(stroke + g * 3.dp.toPx(), cap = StrokeCap.Round))
            }
        }
        drawArc(color, start, 90f, false, origin, box, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}
