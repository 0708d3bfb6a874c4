package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp

/**
 * Bottom bar: the word area, the action controls, and — when supplied —
 * the caption. The caption sits centred between words and actions when the
 * space left between them is wide enough; otherwise it falls back to a row
 * of its own above them. The choice depends on measured sizes, so it is
 * made in the layout pass.
 */
@Composable
private fun BottomBar(
    modifier: Modifier,
    words: @Composable () -> Unit,
    caption: (@Composable () -> Unit)?,
    actions: @Composable () -> Unit,
) {
    val gap = 12.dp
    // Keyed on caption because the policy reads it to decide whether a caption is laid out at all.
    val policy = remember(caption) {
        MeasurePolicy { measurables, constraints ->
            val wordsM = measurables[0]
            val captionM = measurables[1]
            val actionsM = measurables[2]
            val width = constraints.maxWidth
            val gapPx = gap.roundToPx()
            // Zeroed minimums let each child size to its content instead of being stretched to the
            // bar's minimum.
            val freeConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val actionsPlaceable = actionsM.measure(freeConstraints)
            // Words and actions each get at least a quarter of the bar; the caption
            // goes between them only if the middle is wide enough.
            val side = maxOf(actionsPlaceable.width, width / 4)
            // With width 1080, actions 200 and gapPx 32: side 270, between 1080 - 540 - 64 = 476.
            // On narrow bars this goes negative, which simply fails the inline test.
            val between = width - 2 * side - 2 * gapPx
            val inline = caption != null && between >= 120.dp.roundToPx()
            val captionPlaceable = if (caption == null) {
                null
            } else {
                captionM.measure(freeConstraints.copy(maxWidth = if (inline) between else width))
            }

            // Off the inline path, words take everything left of the actions. The coerce keeps the
            // max width from going negative when the actions alone exceed the bar.
            val wordsMax = if (inline) side else width - actionsPlaceable.width - gapPx
            val wordsPlaceable = wordsM.measure(freeConstraints.copy(maxWidth = wordsMax.coerceAtLeast(0)))

            // Height of the caption's own row above the bar, if it has one.
            val above = if (captionPlaceable != null && !inline) captionPlaceable.height + gapPx / 2 else 0
            val rowHeight = maxOf(
                actionsPlaceable.height,
                maxOf(wordsPlaceable.height, if (inline) captionPlaceable?.height ?: 0 else 0),
            )
            layout(width, above + rowHeight) {
                if (captionPlaceable != null) {
                    if (inline) {
                        captionPlaceable.place(
                            (width - captionPlaceable.width) / 2,
                            above + (rowHeight - captionPlaceable.height) / 2,
                        )
                    } else {
                        captionPlaceable.place((width - captionPlaceable.width) / 2, 0)
                    }
                }
                wordsPlaceable.place(0, above + (rowHeight - wordsPlaceable.height) / 2)
                actionsPlaceable.place(
                    width - actionsPlaceable.width,
                    above + (rowHeight - actionsPlaceable.height) / 2,
                )
            }
        }
    }
    // The content always emits three boxes, with the caption's box left empty when absent, so the
    // policy can index measurables 0, 1 and 2 unconditionally.
    Layout(
        content = {
            Box { words() }
            Box { caption?.invoke() }
            Box { actions() }
        },
        modifier = modifier,
        measurePolicy = policy,
    )
}
