package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val MetaGap = 8.dp

/**
 * The bubble's last line: reaction badges on the left, the message meta pinned to the right.
 * When the badges outgrow the bubble they fall onto their own row so they never squeeze the meta.
 */
@Composable
fun BubbleFoot(
    reactions: MessageReactions?,
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
    meta: @Composable () -> Unit,
) {
    if (reactions == null || reactions.list.isEmpty()) {
        Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { meta() }
        return
    }
    val gap = with(LocalDensity.current) { MetaGap.roundToPx() }
    val policy =
        remember(gap) {
            // Meta is measured first and unconstrained, so the badges get only what is left. Index
            // 0 is the badges and index 1 the meta, matching the order in the Layout content.
            MeasurePolicy { measurables, constraints ->
                val metaPlaceable = measurables[1].measure(Constraints())
                val maxW = if (constraints.maxWidth == Constraints.Infinity) null else constraints.maxWidth
                // For example, maxW 300 px, meta 80 px and gap 24 px leave the badges at most 196
                // px. If the meta plus gap exceed the bubble, this clamps to 0.
                val badgesPlaceable = measurables[0].measure(Constraints(maxWidth = if (maxW != null) (maxW - metaPlaceable.width - gap).coerceAtLeast(0) else Constraints.Infinity))
                val fitsInOne = maxW == null || badgesPlaceable.width + gap + metaPlaceable.width <= maxW
                val w = maxW ?: (badgesPlaceable.width + gap + metaPlaceable.width)
                // When both do not fit, the badges take the top row and the meta sits on its own
                // row below, so the heights add.
                val h = if (fitsInOne) maxOf(badgesPlaceable.height, metaPlaceable.height) else badgesPlaceable.height + metaPlaceable.height
                layout(w, h) {
                    // On a shared row the badges are centred vertically, while the meta always
                    // hugs the bottom-right corner.
                    badgesPlaceable.place(0, if (fitsInOne) (h - badgesPlaceable.height) / 2 else 0)
                    metaPlaceable.place(w - metaPlaceable.width, h - metaPlaceable.height)
                }
            }
        }
    Layout(
        modifier = modifier.fillMaxWidth(),
        content = {
            Box(contentAlignment = Alignment.TopStart) { BubbleReactions(reactions, mine, ink) }
            Box(contentAlignment = Alignment.TopStart) { meta() }
        },
        measurePolicy = policy,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BubbleReactions(reactions: MessageReactions, mine: Boolean, ink: Color, modifier: Modifier = Modifier) {
    FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the first 10 reactions show. A surrogate label always carries "x" and the count; an
        // emoji shows its count only above 1.
        reactions.list.take(10).forEach { r ->
            val label = reactions.surrogateOf[r.emoji]?.let { "$it x${r.count}" } ?: "${r.emoji}${if (r.count > 1) " ${r.count}" else ""}"
            AssistChip(
                onClick = {},
                label = { Text(label, fontSize = 12.sp) },
                modifier = Modifier.heightIn(min = 24.dp),
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = if (mine) Accent25.copy(alpha = 0.22f).compositeOver(SendButtonContainer) else Surface3,
                    labelColor = if (mine) ink else Ink0,
                ),
                border = AssistChipDefaults.assistChipBorder(
                    enabled = true,
                    borderColor = if (mine && r.me) Ink0 else if (mine) InkDim.copy(alpha = 0.5f) else Outline,
                ),
            )
        }
    }
}
