package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * Lays out the bubble body. A text-only message goes through [MessageContent];
 * anything with media, a reply quote, a forwarded line or an author line goes
 * through [MediaMessageContent], which anchors the meta on the media.
 */
@Composable private fun MediaMessageBubbleContent(
    allowedWidth: Dp,
    mine: Boolean, media: List<BubbleAttachment>, replyTo: ReplyRef?,
    forwardedFrom: String?, author: BubbleAuthor?, text: String, time: String,
    ticks: TickState, reactions: MessageReactions, ink: Color, style: TextStyle,
    quoteAccent: Color, onOpenReply: ((ReplyRef) -> Unit)?,
) {
    BoxWithConstraints {
        // Caps the bubble at the narrower of the measured space and the caller's allowance.
        val media2 = minOf(maxWidth, allowedWidth)
        // Only a non-blank, text-only message with no reply, forward or author takes the markdown
        // path; blank text with no media falls through to the media layout.
        val markdownAttrs = media.isEmpty() && replyTo == null && forwardedFrom == null &&
            author == null && text.isNotBlank()
        if (markdownAttrs) {
            val body = if (BubbleText.isPlain(text)) text else MarkdownInput.forDisplay(text)
            val plain = BubbleText.isPlain(text)
            // Own messages draw links in ink; others use the theme link colour when specified,
            // else primary.
            val linkColor = if (mine) ink else LocalExtraColors.current.link.takeIf { it.isSpecified }
                ?: MaterialTheme.colorScheme.primary
            MessageContent(
                rawText = body, plainText = plain, textColor = ink, linkColor = linkColor,
                mine = mine, time = time,
                reactions = reactions, maxWidth = media2, inadmissibleText = body,
                metaSlot = { BubbleMeta(time, ticks, ink) }, ticks = ticks,
            ) {
                ChatMarkdown(
                    source = body,
                    colors = chatMarkdownColors(linkMine = mine, linkOverride = ink),
                    typography = chatMarkdownTypography(if (mine) ink else null),
                )
            }
        } else {
            // Media on top, then the optional context lines, all in one
            // wrapping column so the meta can anchor on the media bubble.
            MediaMessageContent(
                mine = mine, maxWidth = media2, text = text, time = time,
                ticks = ticks, ink = ink, style = style,
                replyContent = replyTo?.let {
                    // remember keyed on the callback and the reply keeps one click lambda across
                    // recompositions until either changes; without onOpenReply the quote gets a
                    // null handler.
                    @Composable { m: Modifier -> ReplyQuote(it, ink, quoteAccent, onOpenReply?.let { r -> remember(r, it) { { r(it) } } }, m) }
                },
                attachments = media,
                forwardedText = forwardedFrom?.let { forwardLine(it, ink) },
                reactions = reactions,
                author = author?.let { authorLine(it, ink) },
            )
        }
    }
}
