package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.emoji.EmojiCatalogCache
import com.zenmerex.app.ui.emoji.emojiFamily
import com.zenmerex.app.ui.emoji.rememberEmojiText
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

// This excerpt of the chat bubbles file holds the two cached helpers that work out
// how wide a bubble's text and markdown body must be, so the layout can fit them.

/** Gap between the text and the timestamp/status when they sit side by side. */
private val MetaGap = 0.dp

/**
 * Natural bubble width for a plain-text message, measured with wrapping at [inner].
 * The width is the widest line, or at least the last line plus the meta when the meta
 * fits beside it (only when there are no reactions); otherwise at least the footer
 * (reactions and meta, capped at [inner], or the meta alone). One dp is added on top.
 * Returns null for blank text.
 */
@Composable
internal fun rememberTextFit(
    text: String,
    style: TextStyle,
    inner: Dp,
    metaWidth: Dp,
    reactionsWidth: Dp,
): TextFit? {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 8)
    // The bubble renders the message via rememberEmojiText, so measure that same string.
    val shown = rememberEmojiText(AnnotatedString(text))
    return remember(shown, style, inner, metaWidth, reactionsWidth, density) {
        if (text.isBlank()) null
        else {
            // The width is forced to at least one pixel, so an inner width that rounds to zero or
            // below still gives a valid constraint.
            val r = measurer.measure(
                text = shown, style = style,
                constraints = Constraints(maxWidth = density.roundToPx(inner).coerceAtLeast(1)),
            )
            // This takes the widest line's own width, not its right edge. Non-blank text has at
            // least one line, so maxOf never sees an empty range.
            val naturalRight = (0 until r.lineCount).maxOf { r.getLineRight(it) - r.getLineLeft(it) }
            val lastLineRight = r.getLineRight(r.lineCount - 1)
            val canInline = reactionsWidth == 0.dp &&
                lastLineRight + density.toPx(MetaGap) + density.toPx(metaWidth) <= density.toPx(inner)
            // Only the reactions footer is capped at inner; the meta alone is not capped.
            val footprint = when {
                reactionsWidth > 0.dp ->
                    min(density.toPx(inner), density.toPx(reactionsWidth + MetaGap + metaWidth))
                else -> density.toPx(metaWidth)
            }
            // Pixels are rounded up before conversion, so a fractional width never clips the text.
            TextFit(
                width = density.toDp(
                    ceil(
                        max(
                            naturalRight,
                            if (canInline) lastLineRight + density.toPx(MetaGap) + density.toPx(metaWidth)
                            else footprint,
                        ),
                    ).toInt(),
                ) + 1.dp,
                metaInline = canInline,
            )
        }
    }
}

/**
 * Bubble width for markdown content: the hugged width of its plain text (or the full
 * [inner] width when it has no plain form), at least the footer width [foot], never more
 * than [inner]. The meta never sits inline. Returns null for blank markdown.
 */
@Composable
internal fun rememberMarkdownFit(
    markdown: String,
    style: TextStyle,
    inner: Dp,
    foot: Dp,
): TextFit? {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 8)
    // The emoji font and catalog are read here so the cached fit is recomputed when they change.
    val emojiFont = emojiFamily
    val catalog = EmojiCatalogCache.value
    return remember(markdown, style, inner, foot, density, emojiFont, catalog) {
        if (markdown.isBlank()) null
        else {
            val innerPx = density.roundToPx(inner).coerceAtLeast(1)
            val plain = BubbleText.plain(markdown)
            val hugPx = plain?.let {
                BubbleText.hugPx(
                    measurer = measurer,
                    text = it,
                    style = style,
                    innerPx = innerPx,
                    gapPx = density.roundToPx(2.dp),
                ).coerceAtMost(innerPx)
            } ?: innerPx
            val footPx = density.roundToPx(foot)
            // Both terms are capped at innerPx, so the width never exceeds inner. For example, hug
            // 120, foot 300 and inner 250 give 250.
            TextFit(width = density.toDp(max(hugPx, min(footPx, innerPx))), metaInline = false)
        }
    }
}
