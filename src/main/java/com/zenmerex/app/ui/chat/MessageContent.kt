package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min

private val MetaGap = 10.dp
private val PadH = 14.dp
private val PadTop = 8.dp
private val PadBottom = 6.dp

/**
 * The body of a message bubble: an optional head (reply and source), the
 * text, optional content below it and the footer with time and reactions.
 *
 * Plain text without content below is measured and sized to fit its lines;
 * everything else hugs the width of [widthOf].
 */
@Composable
fun MessageContent(
    text: String,
    plain: Boolean,
    ink: Color,
    link: Color,
    mine: Boolean,
    time: String?,
    reactions: MessageReactions?,
    most: Dp,
    widthOf: String,
    meta: @Composable () -> Unit,
    ticks: TickState? = null,
    extraMeta: Dp = 0.dp,
    reply: (@Composable () -> Unit)? = null,
    source: (@Composable () -> Unit)? = null,
    below: (@Composable () -> Unit)? = null,
    markdown: @Composable () -> Unit,
) {
    // The head of the bubble: the replied-to message, then the source line.
    val top: (@Composable () -> Unit)? = when {
        // With neither part the head stays null, so the plain path skips the 140dp minimum.
        reply == null && source == null -> null
        else -> ({
            reply?.invoke()
            source?.invoke()
        })
    }
    val style = MaterialTheme.typography.bodyLarge

    // Without a time only extraMeta is reserved for the footer.
    val metaWidth = (if (time != null) rememberMetaWidth(time, ticks) else 0.dp) + extraMeta
    val reactionsWidth = rememberReactionsWidth(reactions)

    // Reactions with an empty list count as none, so no footer room is reserved for them.
    val badges = reactions?.list?.isNotEmpty() == true

    BoxWithConstraints {
        // The bubble is never wider than its parent or than most, whichever is smaller.
        val room = min(maxWidth, most)

        if (plain && below == null) {
            val fit = rememberTextFit(text, style, room - PadH * 2, metaWidth, reactionsWidth)
            // A bubble with a head is kept at least 140dp wide so the head has room.
            val w = maxOf(fit?.width ?: 0.dp, if (top != null) 140.dp else 0.dp) + PadH * 2

            // Example: room 300dp, a fit of 100dp and a head give max(100, 140) + 28 = 168dp; a
            // wider result is cut to room.
            Column(
                modifier = Modifier
                    .width(if (w < room) w else room)
                    .padding(start = PadH, top = PadTop, end = PadH, bottom = PadBottom)
            ) {
                top?.invoke()
                // A null fit leaves only the head, so the width falls back to the paddings or the
                // head minimum.
                if (fit != null) {
                    TextWithMeta(
                        text = rememberBubbleText(text, link),
                        style = style,
                        ink = ink,
                        inline = fit.inline && time != null,
                        mine = mine,
                        reactions = reactions,
                        meta = meta,
                    )
                }
            }
        } else {
            // The footer holds the reactions beside the time when there are any.
            val foot = if (badges) reactionsWidth + MetaGap + metaWidth else metaWidth

            // HugWidth is given widthOf rather than text, together with the footer width, and is
            // capped at room.
            HugWidth(widthOf, style, PadH, Modifier.widthIn(max = room), foot) {
                Column(modifier = Modifier.padding(start = PadH, top = PadTop, end = PadH, bottom = PadBottom)) {
                    top?.invoke()
                    // Blank text adds no empty text line.
                    if (text.isNotBlank()) {
                        MessageText { markdown() }
                    }
                    below?.invoke()
                    // The footer is left out only when there is neither a time nor any reaction.
                    if (time != null || badges) {
                        BubbleFoot(
                            reactions = reactions,
                            mine = mine,
                            ink = ink,
                            modifier = Modifier.padding(top = 2.dp),
                            meta = meta,
                        )
                    }
                }
            }
        }
    }
}
