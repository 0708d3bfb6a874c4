package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.AppText

@Composable
fun MediaMessageBubble(
    mine: Boolean,
    group: BubbleGroup,
    maxWidth: Dp,
    text: String,
    time: String,
    ticks: TickState?,
    actions: List<MessageAction>,
    modifier: Modifier = Modifier,
    replyTo: ReplyRef? = null,
    onOpenReply: ((ReplyRef) -> Unit)? = null,
    photos: BubblePhotos? = null,
    voice: BubbleVoice? = null,
    files: List<BubbleFile> = emptyList(),
    reactions: MessageReactions? = null,
    onAsk: ((String) -> Unit)? = null,
    warning: String? = null,
    calm: Boolean = false,
    onClick: (() -> Unit)? = null,
    forwardedFrom: String? = null,
    attachments: List<BubbleAttachment>? = null,
    author: BubbleAuthor? = null,
) {
    // Explicit attachments win; otherwise they are assembled from photos, voice and files.
    val media = attachments ?: buildList<BubbleAttachment> {
        // The list order is photos, then voice, then files. The empty-list default for files adds
        // nothing.
        photos?.let { add(BubbleAttachment.Photos(it)) }
        voice?.let { add(BubbleAttachment.Voice(it)) }
        files.forEach { add(BubbleAttachment.File(it)) }
    }
    val ink = bubbleInk(mine)
    // The bubble takes the smaller of the caller's limit and the per-side bubble width.
    val allowedWidth = minOf(maxWidth, MessageWidths.bubble(mine))
    // An empty media list gives false here. Any text, reply, forward or author also keeps the
    // surface from being bare.
    val photosAlone = media.isNotEmpty() &&
        media.all { it is BubbleAttachment.Photos || it is BubbleAttachment.Video } &&
        text.isBlank() && replyTo == null && forwardedFrom == null && author == null
    val style = MaterialTheme.typography.bodyLarge
    // Own messages quote in their ink colour; others use the theme primary.
    val quoteAccent = if (mine) ink else MaterialTheme.colorScheme.primary
    // Emoji counting applies only to plain text messages. Any reply, forward, author or media
    // forces 0.
    val emoji = if (forwardedFrom == null && author == null && replyTo == null && media.isEmpty()) {
        MessagePresentation.emojiCount(text)
    } else {
        0
    }
    // This is non-null only when media holds exactly one attachment and it is a Round.
    // singleOrNull gives null for zero or several attachments.
    val round = (media.singleOrNull() as? BubbleAttachment.Round)?.value

    // A lone round video without text is shown without a bubble surface.
    if (round != null && text.isBlank()) {
        Column(
            modifier = modifier.fillMaxWidth().bubbleRow(mine),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            MessageMenuArea(actions, pick = reactions?.pick) {
                Box(
                    modifier = Modifier.wrapContentWidth().clip(CircleShape)
                ) {
                    RoundVideoPlayer(round)
                }
            }
            reactions?.let { r ->
                ReactionStrip(
                    r.list,
                    mine,
                    r.agentName,
                    r.pick?.pick,
                    r.fresh,
                    Modifier.bubbleBody(mine).wrapContentWidth(),
                    r.who,
                )
            }
            warning?.let {
                AppText(
                    it,
                    Modifier.bubbleBody(mine).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = if (calm) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Returning here skips the bubble path, which is why reactions and the warning are
        // repeated above.
        return
    }

    // Only the bubble path is wrapped; the round path has already returned with blank text.
    SafeLinkHost(text) {
        Column(
            modifier = modifier.fillMaxWidth().bubbleRow(mine),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            MessageMenuArea(actions, pick = reactions?.pick) {
                BubbleSurface(
                    mine = mine,
                    group = group,
                    maxWidth = allowedWidth,
                    bare = photosAlone,
                    onClick = onClick,
                ) {
                    MediaBubbleBody(
                        mine, text, time, ticks, media, replyTo, forwardedFrom, author,
                        style, quoteAccent, emoji, onOpenReply, onAsk,
                    )
                }
            }
            reactions?.let { r ->
                ReactionStrip(
                    r.list,
                    mine,
                    r.agentName,
                    r.pick?.pick,
                    r.fresh,
                    Modifier.bubbleBody(mine).wrapContentWidth(),
                    r.who,
                )
            }
            // With calm set, the warning uses onSurfaceVariant instead of the error colour.
            warning?.let {
                AppText(
                    it,
                    Modifier.bubbleBody(mine).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = if (calm) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
