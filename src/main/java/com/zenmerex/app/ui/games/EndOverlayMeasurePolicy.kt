package com.zenmerex.app.ui.games

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * Places the end card over the board, clamped inside the available space
 * with a margin.
 */
internal class EndOverlayMeasurePolicy(
    private val board: Rect?,
    private val density: Density,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Loose constraints let the card take any size up to the overlay's bounds.
        val card = measurables.first().measure(
            Constraints(0, constraints.maxWidth, 0, constraints.maxHeight))
        return layout(constraints.maxWidth, constraints.maxHeight) {
            with (density) {
                val cx = board?.center?.x ?: (constraints.maxWidth / 2f)
                val cy = board?.center?.y ?: (constraints.maxHeight / 2f)
                val pad = 8.dp.roundToPx()
                // The upper bound never drops below pad, so coerceIn never throws; a card too wide
                // for the margins stays at pad.
                val x = (cx - card.width / 2f).toInt()
                    .coerceIn(pad, max(constraints.maxWidth - card.width - pad, pad))
                // On boards narrower than 600dp the card sits near the board's
                // top, offset in proportion to the board width; otherwise it is
                // centred on the board.
                val high = board?.let { (it.top + 62.dp.toPx() * min(it.width / 412.dp.toPx(), 1f)).toInt() }
                // For example, a 206dp-wide board puts the card 31dp below its top; the offset
                // stops growing at 62dp once the board reaches 412dp.
                val y = (if (high != null && board != null && board.width < 600.dp.toPx()) high
                    else (cy - card.height / 2f).toInt())
                    .coerceIn(pad, max(constraints.maxHeight - card.height - pad, pad))
                card.place(x, y)
            }
        }
    }
}
