/*
 * Draws a message's delivery state in Compose. Sent and read use custom stroked tick vectors,
 * while sending and failed use Material clock and error icons. Each tick vector is one path
 * stroked in black, which Icon recolors with `tint`. The bold variants differ only by a thicker
 * stroke and a small upward lift. MessageTicks picks the vector from TickState and the bold flag,
 * then sizes it from `height`.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Built on first access and reused afterwards. The regular variants use stroke 1.35 and no lift.
 */
val SentTick: ImageVector by lazy { sentTick(1.35f, 0f) }
val ReadTicks: ImageVector by lazy { readTicks(1.35f, 0f) }

/**
 * Bold uses stroke 1.9 with a lift of 0.2, so for example the tick's top end moves from y 1.2 to
 * 1.0.
 */
private val SentTickBold: ImageVector by lazy { sentTick(1.9f, 0.2f) }
private val ReadTicksBold: ImageVector by lazy { readTicks(1.9f, 0.2f) }

// `lift` shifts the whole path upwards within the viewport.
private fun sentTick(stroke: Float, lift: Float): ImageVector = ImageVector.Builder(
    name = "SentTick$stroke",
    defaultWidth = 15.4.dp,
    defaultHeight = 11.dp,
    viewportWidth = 15.4f,
    viewportHeight = 11f,
).apply {
    addPath(
        pathData = PathBuilder().apply {
            // One open polyline: a short stroke down to (5.3, 10.2), then a long stroke up to the
            // right, with round caps and joins.
            moveTo(1.3f, 6.8f - lift); lineTo(5.3f, 10.2f - lift); lineTo(14.1f, 1.2f - lift)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = stroke,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
}.build()

private fun readTicks(stroke: Float, lift: Float): ImageVector = ImageVector.Builder(
    name = "ReadTicks$stroke",
    defaultWidth = 20.9.dp,
    defaultHeight = 11.dp,
    viewportWidth = 20.9f,
    viewportHeight = 11f,
).apply {
    addPath(
        pathData = PathBuilder().apply {
            moveTo(1.3f, 6.8f - lift); lineTo(5.3f, 10.2f - lift); lineTo(14.1f, 1.2f - lift)
            // The second tick starts with its own moveTo, so the two ticks are not joined. It is
            // shifted right so it overlaps the first tick's long stroke, and both ticks share one
            // stroke width.
            moveTo(9.9f, 9.5f - lift); lineTo(10.8f, 10.3f - lift); lineTo(19.6f, 1.2f - lift)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = stroke,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
}.build()

@Composable
fun MessageTicks(
    state: TickState,
    tint: Color,
    modifier: Modifier = Modifier,
    height: Dp = 10.5.dp,
    error: Color = tint,
    bold: Boolean = false,
) {
    // Keep the tick vector's aspect ratio for the given height.
    val width = height * ((if (state == TickState.Read) 20.9f else 15.4f) / 11f)
    // At the default 10.5 dp height, read gets 10.5 × 20.9 / 11 = 19.95 dp wide and sent gets 14.7
    // dp. Sending and failed ignore this width and use square sizes instead.
    when (state) {
        TickState.Read ->
            Icon(
                imageVector = if (bold) ReadTicksBold else ReadTicks,
                contentDescription = "Прочитано",
                modifier = modifier.size(width, height),
                tint = tint,
            )
        TickState.Sent ->
            Icon(
                imageVector = if (bold) SentTickBold else SentTick,
                contentDescription = "Отправлено",
                modifier = modifier.size(width, height),
                tint = tint,
            )
        // Square clock icon, height + 1 dp (11.5 dp at default).
        TickState.Sending ->
            Icon(
                imageVector = Icons.Outlined.Schedule,
                contentDescription = "Отправляется",
                modifier = modifier.size(height + 1.dp),
                tint = tint,
            )
        // The only branch that uses `error`, which defaults to `tint`. It is square at height + 3
        // dp (13.5 dp at default).
        TickState.Failed ->
            Icon(
                imageVector = Icons.Outlined.ErrorOutline,
                contentDescription = "Не отправлено",
                modifier = modifier.size(height + 3.dp),
                tint = error,
            )
    }
}
