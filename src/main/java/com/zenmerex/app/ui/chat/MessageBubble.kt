/*
 * Draws a chat message either as large bare emoji or as a shaped, filled bubble around
 * caller-supplied content. MessageBubble calls MessagePresentation.emojiCount to test whether the
 * text is emoji-only. A positive count sends it to BigEmoji plus an optional ReactionStrip.
 * Otherwise it builds a BubbleShape surface and passes the colour from bubbleInk to the content
 * lambda. bubbleTouches repeats the same emoji test, so its clip matches what MessageBubble draws.
 * Colours come from LocalAppTokens and LocalExtraColors, falling back to MaterialTheme colours
 * when a token is missing or unspecified.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.LocalBubbleGlass
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.glassHere
import com.zenmerex.app.ui.glassSurface
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalExtraColors

/** Renders a chat message bubble. */
@Composable
fun MessageBubble(
    mine: Boolean,
    group: BubbleGroup,
    text: String,
    time: String? = null,
    ticks: TickState? = null,
    reactions: MessageReactions? = null,
    modifier: Modifier = Modifier,
    emojiAllowed: Boolean = true,
    tailed: Boolean = !group.bottom,
    // Incoming bubbles may render through the glass surface when allowed.
    allowGlass: Boolean = true,
    // Fill of incoming bubbles; falls back to the card colour.
    incomingFill: Color = LocalAppTokens.current?.agentBubble?.takeIf { it.isSpecified } ?: cardColor(),
    onClick: (() -> Unit)? = null,
    // Applies the bubble body inset around emoji-only messages.
    emojiTailInset: Boolean = true,
    // Content receives its ink.
    content: @Composable (Color) -> Unit,
) {
    val ink = bubbleInk(mine)
    // With emojiAllowed false the count is forced to 0, so even emoji-only text takes the bubble
    // path.
    val emoji = if (emojiAllowed) MessagePresentation.emojiCount(text) else 0
    if (emoji > 0) {
        // No surface — the emoji are the bubble.
        Column(
            modifier = if (emojiTailInset) modifier.bubbleBody(mine) else modifier,
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // The content lambda and onClick are not used on this path; only the raw text, time
            // and ticks are drawn.
            BigEmoji(text, emoji, time, ticks)
            // Reactions on an emoji-only bubble sit beneath it.
            reactions?.let {
                ReactionStrip(
                    it.list,
                    alignEnd = mine,
                    party = it.agentName,
                    reacted = it.pick?.pick,
                    fresh = it.fresh,
                    modifier = Modifier.wrapContentWidth(),
                    onReact = it.who,
                )
            }
        }
    } else {
        // tailed defaults to !group.bottom, so only a bubble that is not the group's bottom gets
        // the tail unless the caller overrides it.
        val shape = BubbleShape(mine, group, tailed)
        val glass = LocalBubbleGlass.current
        // The surface modifier without the tap.
        val fill = if (mine) {
            // Outgoing bubbles ignore allowGlass and incomingFill; their fill always comes from
            // LocalExtraColors.userBubble.
            Modifier.outgoingFill(shape, LocalExtraColors.current.userBubble)
        } else if (allowGlass && glassHere(glass)) {
            // Glass is used only when both allowGlass is true and glassHere accepts the current
            // LocalBubbleGlass; otherwise the next branch paints a plain clipped background.
            Modifier.clip(shape).glassSurface(shape.glassFrame(), incomingFill, glass = glass)
        } else {
            Modifier.clip(shape).background(incomingFill)
        }
        val tap = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
        // The tap modifier is chained after the fill, so for incoming bubbles the clickable sits
        // inside the clip and its ripple follows the shape.
        Box(modifier = modifier.then(fill).then(tap), contentAlignment = Alignment.TopStart) {
            // bubbleBody is applied inside the filled Box, so its inset becomes padding within the
            // surface rather than space outside it.
            Box(modifier = Modifier.bubbleBody(mine)) { content(ink) }
        }
    }
}

/** Clips to the bubble shape unless the message renders as big emoji. */
fun androidx.compose.ui.Modifier.bubbleTouches(
    mine: Boolean,
    group: BubbleGroup,
    text: String,
    emojiAllowed: Boolean = true,
    tailed: Boolean = !group.bottom,
): androidx.compose.ui.Modifier =
    if (emojiAllowed && MessagePresentation.emojiCount(text) > 0) this
    else this.clip(BubbleShape(mine, group, tailed))

/**
 * Picks the text colour: mine uses userBubbleText, else onPrimary; incoming uses agentBubbleText
 * only when tokens exist and the colour is specified, else onSurface.
 */
@Composable
fun bubbleInk(mine: Boolean): Color {
    val tokens = LocalAppTokens.current
    val extras = LocalExtraColors.current
    return if (mine) {
        extras.userBubbleText.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.onPrimary
    } else {
        tokens?.agentBubbleText?.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.onSurface
    }
}

/**
 * Shows emoji text with no surface, sized by count, with an optional time badge overlaid at the
 * bottom-end corner.
 */
@Composable
fun BigEmoji(
    text: String,
    count: Int,
    time: String?,
    ticks: TickState?,
) {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // One emoji gives 52sp on 62sp lines, two give 44sp on 54sp, and three or more give 38sp
        // on 48sp.
        val fontSize = when (count) {
            1 -> 52.sp
            2 -> 44.sp
            else -> 38.sp
        }
        AppText(
            text = text,
            modifier = Modifier.padding(start = 0.dp, end = 6.dp, bottom = 8.dp),
            fontSize = fontSize,
            lineHeight = when (count) { 1 -> 62.sp; 2 -> 54.sp; else -> 48.sp },
        )
        // With a null time no badge is drawn, so ticks are not shown on their own.
        time?.let {
            BubbleMeta(
                time = it,
                ticks = ticks,
                ink = dayInk(),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                    .background(dayFill())
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
        }
    }
}
