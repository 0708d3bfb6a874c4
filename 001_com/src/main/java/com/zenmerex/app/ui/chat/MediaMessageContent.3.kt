package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.video.RoundVideoSize
import kotlin.comparisons.minOf

/**
 * Media rendering for message bubbles.
 */

/** Maximum width of a photo block. */
private val PhotoMax = 264.dp

/** Width of a photo block: [maxWidth], but never wider than [PhotoMax]. */
private fun photoBlockWidth(maxWidth: Dp): Dp = minOf(PhotoMax, maxWidth)

/**
 * A rounded preview card used to display only media inside a message bubble.
 */
@Composable
fun MediaCard(
    mine: Boolean,
    media: List<BubbleAttachment>,
    maxWidth: Dp,
    modifier: Modifier = Modifier,
) {
    // With no media nothing is drawn, not even an empty bubble.
    if (media.isEmpty()) return
    MessageBubble(
        mine = mine,
        group = BubbleGroup(),
        body = "",
        null,
        content = { ink ->
            MediaMessageContent(
                mine,
                maxWidth,
                "",
                null,
                null,
                ink,
                MaterialTheme.typography.bodyLarge,
                null,
                media,
            )
        },
        modifier = modifier,
    )
}

/** "Переслано от <name>": a subtle prefix plus the source name in emphasis. */
private fun forwardLine(name: String, ink: Color): AnnotatedString = buildAnnotatedString {
    // The prefix ends with a line break, so the name starts its own line.
    withStyle(SpanStyle(color = ink.copy(alpha = 0.72f))) { append("Переслано от\n") }
    withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) { append(name) }
}

/**
 * Plates shown with a round video: the author name and the "Переслано от …"
 * line on one plate, the reply quote on another. Renders nothing if the
 * author, the forward source and the reply are all absent.
 */
@Composable
private fun RoundPlates(
    author: BubbleAuthor?,
    forwardedFrom: String?,
    replyTo: ReplyRef?,
    onOpenReply: ((ReplyRef) -> Unit)?,
) {
    if (author == null && forwardedFrom == null && replyTo == null) return
    // Color.Unspecified counts as no agent colour, so the plate falls back to cardColor().
    val agentBubble = com.zenmerex.app.ui.theme.LocalAppTokens.current?.agentBubble
        ?.takeIf { it != Color.Unspecified }
    val plateColor = agentBubble ?: cardColor()
    // Ink is taken as for an incoming bubble whatever the sender, to match the plate colour.
    val ink = bubbleInk(mine = false)
    // Both plates share this base, capped at the round video's width.
    val plateBase = Modifier.padding(bottom = 4.dp).widthIn(max = RoundVideoSize).clip(RoundedCornerShape(10.dp)).background(plateColor)
    val headerText = buildAnnotatedString {
        if (author != null) append(authorLine(author, ink))
        if (forwardedFrom != null) {
            // The line break goes in only when both parts are present, so the header never starts
            // with a blank line.
            if (author != null) append("\n")
            append(forwardLine(forwardedFrom, ink))
        }
    }
    // The header is empty when only a reply is given, and then no empty plate is drawn.
    if (headerText.isNotEmpty()) {
        com.zenmerex.app.ui.AppText(
            text = headerText,
            modifier = plateBase.padding(8.dp, 3.dp),
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
            // At most two caption lines; longer text ellipsizes.
            maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
    }
    if (replyTo != null) {
        // The click lambda is remembered per handler and reply, so it keeps the same identity
        // across recompositions. A null onOpenReply passes a null onClick.
        ReplyQuote(replyTo, ink, androidx.compose.material3.MaterialTheme.colorScheme.primary,
            onClick = onOpenReply?.let { open -> remember(open, replyTo) { { open(replyTo) } } },
            modifier = plateBase.padding(4.dp))
    }
}

/**
 * Author name in the author's colour, then " · label" dimmed when a label is set.
 */
private fun authorLine(a: BubbleAuthor, ink: Color): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = a.color, fontWeight = FontWeight.SemiBold)) { append(a.name) }
    a.label?.let {
        withStyle(SpanStyle(color = ink.copy(alpha = 0.6f))) { append(" · $it") }
    }
}
