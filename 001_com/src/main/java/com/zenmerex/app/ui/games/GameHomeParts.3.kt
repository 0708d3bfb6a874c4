package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

internal enum class Tone { Neutral, Good, Warn, Bad }

internal val FeltAccent   = Color(0xFF2E7D8C)   // felt highlight
internal val FeltEdge     = Color(0xFF12272E)   // felt rim
private val GoGradA = Color(0xFFE8A33D)
private val GoGradB = Color(0xFFC25E3E)

/** Offsets for [n] items spaced [stepDp] apart, centred on zero. */
internal fun fanOffsets(n: Int, stepDp: Float): List<Float> {
    if (n <= 0) return emptyList()
    // With n = 3 and stepDp = 10, span is 20 and start is -10, giving -10, 0, 10; a single item
    // sits at 0.
    val span = stepDp * (n - 1)
    val start = -span / 2f
    return List(n) { start + stepDp * it }
}

/** Display name: the given name when it isn't blank, else a fallback from the seat id
 *  (ids containing digits become their uppercased first character, others are uppercased whole). */
internal fun seatLabel(seat: String, name: String?): String {
    if (!name.isNullOrBlank()) return name
    // Trimming first keeps a leading space from becoming the label, so " p2" gives "P", while
    // "north" gives "NORTH".
    return if (seat.any { it.isDigit() }) seat.trim().take(1).uppercase()
           else seat.uppercase()
}

/**
 * Only the first character changes; an empty string stays empty.
 */
internal fun cap(s: String): String = s.replaceFirstChar { it.uppercase() }

/** Title for a game in progress: a table's own name, or a generic one for online games. */
internal fun immersiveTitle(g: Going): String = when (g) {
    is Going.Table  -> g.v.name
    is Going.Online -> "Game"
}

/** A small rounded "felt" container. [dim] fades it, e.g. for a waiting table. */
@Composable
internal fun MiniFelt(
    modifier: Modifier,
    dim: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // Clipping comes before drawBehind so the gradient and the white wash are cut to the rounded
    // corners.
    Box(
        modifier.clip(RoundedCornerShape(14.dp))
            .drawBehind {
                drawRect(brush = Brush.radialGradient(
                    listOf(FeltAccent.copy(alpha = 0.55f), FeltEdge),
                    center = Offset(size.width * 0.3f, size.height * 0.2f),
                    radius = maxOf(size.width, size.height),
                ))
                drawRect(color = Color.White.copy(alpha = 0.08f))
            }
            .then(if (dim) Modifier.alpha(0.8f) else Modifier),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** Thumbnail for a game in progress. A table shows its seat that has a pending invite,
 *  and is faded while it is waiting. */
@Composable
internal fun GoingThumb(g: Going, settings: JsonObject?, modifier: Modifier) {
    when (g) {
        is Going.Online -> MiniFelt(modifier) {
            Text(immersiveTitle(g).take(1), color = FeltAccent)
        }

        is Going.Table -> {
            val v = g.v
            // First seat with an outstanding invitation.
            val asked = v.table.seats.firstOrNull { it.pending && it.invited != null }
            MiniFelt(modifier, v.waiting) {
                // With no pending invited seat, the table's name is shown instead.
                Text(asked?.invited?.toString() ?: v.name, color = FeltAccent)
            }
        }
    }
}
