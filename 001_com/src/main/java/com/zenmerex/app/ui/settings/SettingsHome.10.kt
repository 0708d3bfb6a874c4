package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText

// The limit-rings row: the slot count shrinks with a larger system font or a
// narrower screen, every cell is an EQUAL slice of the available width, and
// rings that don't fit fold into a "+N" cell. With `frames`, an empty frame is
// laid out for every slot ahead of the rings.
@Composable
private fun LimitRingsRow(rings: List<LimitRing>, modifier: Modifier = Modifier, frames: Boolean = false) {
    // With no rings nothing is laid out at all, not even the empty frames.
    if (rings.isEmpty()) return
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val slots = ringSlots(maxWidth, LocalDensity.current.fontScale)
        // Every cell gets the same width, e.g. 360.dp over 4 slots gives 90.dp cells.
        val cell = maxWidth / slots
        val (fit, more) = ringsInRow(rings.size, slots)
        val shown = rings.take(fit)
        // Justify decision from ACTUAL content: SpaceEvenly applies only when the
        // cells the Row below renders leave free slots and no frames are drawn.
        // Full or overflowing rows start-align.
        val shownCells = shown.size + (if (more > 0) 1 else 0)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (!frames && shownCells < slots) Arrangement.SpaceEvenly else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Frames fill every slot before any ring is placed, so the rings follow them in the
            // same Row.
            if (frames) repeat(slots) { RingFrame(Modifier.width(cell)) }
            shown.forEach { RingCell(it, Modifier.width(cell)) }
            // The "+N" cell takes a slot of its own, which is why shownCells counts it.
            if (more > 0) MoreRings(more, Modifier.width(cell))
        }
    }
}

@Composable
private fun RingCell(r: LimitRing, modifier: Modifier) {
    val tick = Color.White.copy(alpha = 0.15f)
    val fill = r.barColor ?: InfoBlue
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // pct is a percentage, so 42 becomes a 0.42 sweep.
        LimitRing(r.pct.toFloat() / 100f, 70.dp, 7.dp, tick, fill, endDot = true) {
            Row(verticalAlignment = Alignment.Bottom) {
                // Only the whole-number part is shown, so a fractional pct is cut rather than
                // rounded.
                AppText(r.pct.toInt().toString(), style = MaterialTheme.typography.titleMedium.copy(fontSize = 19.sp, lineHeight = 22.sp), fontWeight = FontWeight.SemiBold)
                AppText("%", style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp), color = quiet, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
        Spacer(Modifier.height(3.dp))
        // One ellipsized line keeps long labels from making one cell taller than the others.
        AppText(r.label, style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp), color = quiet, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
