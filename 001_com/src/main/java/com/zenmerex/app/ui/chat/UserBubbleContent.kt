/*
 * Renders an outgoing user message as one of two bubbles, chosen by whether any attachments were
 * passed. Both branches take the same display text, ink, reactions, reply quote and forward card.
 * They also share two rules: emoji-only sizing applies only to non-forwarded plain text, and
 * scheduled messages reserve 15dp of meta overlay. The caller supplies the meta composables,
 * passing the text bubble's meta as `meta` and the media bubble's as `metaIn`.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.theme.ExtraColors
import kotlin.comparisons.minOf

// Content of a user bubble: a media bubble when there are attachments,
// a text bubble otherwise. Replies and forwards ride inside both.
@Composable
internal fun UserBubbleContent(
    item: ChatItem.User,
    shown: String,
    time: String?,
    media: List<BubbleAttachment>,
    ink: Color,
    reactions: MessageReactions?,
    meta: @Composable () -> Unit,
    metaIn: (@Composable (Color) -> Unit)?,
    content: MessageContent?,
    onOpenReply: ((ReplyRef) -> Unit)?,
    onOpenForwardSource: ((String) -> Unit)?,
    extra: ExtraColors,
) {
    // An empty media list falls through to the text bubble, so a message with no attachments never
    // builds a media bubble.
    if (media.isNotEmpty()) {
        // BoxWithConstraints exposes maxWidth, so the bubble is capped at whichever is smaller,
        // the space actually available or MessageWidths.outgoing.
        BoxWithConstraints {
            // Here the reply quote and forward card are lambdas that take a modifier, so the media
            // bubble chooses their placement and spacing.
            MediaMessageContent(
                outgoing = true,
                maxBubbleWidth = minOf(maxWidth, MessageWidths.outgoing),
                caption = shown,
                time = time,
                tick = null,
                textInk = ink,
                textStyle = MaterialTheme.typography.bodyLarge,
                media = media,
                reactions = reactions,
                plainEmoji = item.forward == null && BubbleText.isPlain(item.text),
                selected = false,
                metaIn = metaIn,
                minMetaOverlay = if (item.scheduled) 15.dp else 0.dp,
                replyTo = item.replyTo?.let { ref ->
                    { mod ->
                        ReplyQuote(
                            ref = ref,
                            ink = ink,
                            highlight = ink,
                            onClick = onOpenReply?.let { open -> { open(ref) } },
                            modifier = mod,
                        )
                    }
                },
                forward = item.forward?.let { fwd ->
                    { mod ->
                        // with message content the source chat decides, else the forward's session
                        val srcId = if (content != null) content.source?.chat?.id else fwd.fromSessionId
                        // The click handler exists only when a source id was found and
                        // onOpenForwardSource is non-null. If content is non-null but has no
                        // source chat, the card is not clickable, even when the forward carries a
                        // session id.
                        ForwardCard(
                            forward = fwd,
                            ink = ink,
                            highlight = ink,
                            onClick = srcId
                                ?.takeIf { onOpenForwardSource != null }
                                ?.let { id -> onOpenForwardSource?.let { open -> { open(id) } } },
                            modifier = mod,
                        )
                    }
                },
            )
        }
    } else {
        // Bubble width is measured on measureText rather than on the shown text. A forward
        // measures the fixed "> forwarded" placeholder, and a reply measures the text together
        // with its quote.
        MessageContent(
            outgoing = true,
            textInk = ink,
            linkInk = ink,
            plainEmoji = item.forward == null && BubbleText.isPlain(item.text),
            time = time,
            meta = meta,
            reactions = reactions,
            maxBubbleWidth = MessageWidths.outgoing,
            text = shown,
            // width is measured on a placeholder for forwards, else on the text with its quote
            measureText = if (item.forward != null) "> forwarded"
            else withQuoteForWidth(shown, item.replyTo),
            minMetaOverlay = if (item.scheduled) 15.dp else 0.dp,
            replyTo = item.replyTo?.let { ref ->
                {
                    // Unlike the media branch, this quote sets its own 6dp bottom gap to separate
                    // it from the message text below.
                    ReplyQuote(
                        ref = ref,
                        ink = ink,
                        highlight = ink,
                        onClick = onOpenReply?.let { open -> { open(ref) } },
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
            },
            forward = item.forward?.let { fwd ->
                {
                    // with message content the source chat decides, else the forward's session
                    val srcId = if (content != null) content.source?.chat?.id else fwd.fromSessionId
                    // The 8dp bottom gap applies only when the shown text is non-blank, so a
                    // forward without a caption leaves no empty space under the card.
                    ForwardCard(
                        forward = fwd,
                        ink = ink,
                        highlight = ink,
                        onClick = srcId
                            ?.takeIf { onOpenForwardSource != null }
                            ?.let { id -> onOpenForwardSource?.let { open -> { open(id) } } },
                        modifier = Modifier.padding(
                            bottom = if (shown.isNotBlank()) 8.dp else 0.dp,
                        ),
                    )
                }
            },
            contentText = {
                ChatMarkdown(
                    markdown = shown,
                    colors = chatMarkdownColors(outgoing = true),
                    // user bubble text colour from the theme extras
                    typography = chatMarkdownTypography(extra.userBubbleText),
                )
            },
        )
    }
}
