package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Extra height below the text that an inline footer may reach into. */
private val MetaDrop = 10.dp

/**
 * A bubble's text with its footer: either [meta] alone, sharing the last text line when [inline]
 * is set, or the reactions row with [meta] beneath the text when there are reactions.
 */
@Composable
fun TextWithMeta(
    text: AnnotatedString,
    style: TextStyle,
    ink: Color,
    inline: Boolean,
    mine: Boolean,
    reactions: MessageReactions?,
    modifier: Modifier = Modifier,
    meta: @Composable () -> Unit
) {
    val drop = with(LocalDensity.current) { MetaDrop.roundToPx() }
    val hasReactions = reactions?.list?.isNotEmpty() == true
    // The policy captures these three values, so each must be a key or a stale lambda is reused.
    val policy = remember(hasReactions, inline, drop) {
        MeasurePolicy { measurables, constraints ->
            val textP = measurables[0].measure(constraints.copy(minWidth = 0))
            // The available width, when bounded
            val w0 = constraints.maxWidth.takeIf { it != Constraints.Infinity }
            // The reactions row spans the full available width
            val footP = measurables[1].measure(
                if (hasReactions && w0 != null) Constraints(minWidth = w0, maxWidth = w0)
                else Constraints()
            )
            // Unbounded width falls back to the wider child.
            val width = w0 ?: maxOf(textP.width, footP.width)
            val joined = inline && !hasReactions
            // When joined, the footer sits over the last text line and reaches at most drop pixels
            // below it: text 100px, drop 10px, footer 20px gives height 110 and the footer at y =
            // 90.
            val height = if (joined) textP.height + drop else textP.height + footP.height
            layout(width, height) {
                textP.place(0, 0)
                // The reactions row starts at the left edge; a lone meta is right-aligned.
                footP.place(if (hasReactions) 0 else width - footP.width, height - footP.height)
            }
        }
    }
    // Child order is what the policy relies on: measurables[0] is the text and measurables[1] the
    // footer Box.
    Layout(
        {
            MessageText { Text(text, color = ink, style = style) }
            // The Box keeps the footer a single measurable whatever meta emits.
            Box {
                if (hasReactions) {
                    BubbleFoot(reactions, mine, ink, Modifier.padding(top = 6.dp), meta)
                } else {
                    meta()
                }
            }
        },
        modifier = modifier,
        measurePolicy = policy
    )
}
