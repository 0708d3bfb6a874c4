package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.games.tables.Felt
import com.zenmerex.app.ui.games.tables.feltLight

/** A 2dp dashed white ring, drawn behind the content. */
private fun DrawScope.goingThumbRing() {
    // The circle fills the smaller side of the draw area, dashed as 4dp on, 3dp off.
    drawCircle(
        Color.White.copy(alpha = 0.8f),
        style = Stroke(
            width = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
        ),
    )
}

private fun DrawScope.miniFeltBackground() = feltLight(
    Felt.green,
    Rect(Offset.Zero, size),
    highlightX = 0.45f, highlightY = 0.72f, edgeAmount = 0.62f,
)

/**
 * The first thumb (i == 0) leans 6 degrees counter-clockwise and every other one leans 6 degrees
 * clockwise.
 */
private fun goingThumbTilt(i: Int, modifier: Modifier): Modifier =
    modifier.graphicsLayer { rotationZ = if (i == 0) -6f else 6f }

/**
 * Content of a going board game's thumb: the last replayed position in a
 * framed board, with the last played move's from and to squares marked.
 */
@Composable
private fun BoxScope.goingThumbContent(g: Going) {
    // The cast throws unless g is Going.Board, so only board games may reach this thumb.
    val v = (g as Going.Board).v
    // With no move played yet, marks is empty and no squares are highlighted.
    FramedBoard(
        cells = v.replay.last.board,
        glyphs = v.draughts,
        modifier = Modifier.size(78.dp),
        frameWidth = 3.dp,
        marks = BoardMarks(v.replay.played.lastOrNull()?.let { listOf(it.from, it.to) } ?: emptyList()),
    )
}

private val GoingCardShape = RoundedCornerShape(16.dp)
private val GameTileShape = RoundedCornerShape(14.dp)
