/*
 * Renders a direct-message bubble by handing every piece of content, decoration and callback to
 * the shared MediaMessageBubble in a single call, so DM bubbles draw the same way as that bubble
 * does. Its only own logic is the default width, taken from MessageWidths for the given side, and
 * the files normalization below.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.BubbleAuthor
import com.zenmerex.app.ui.chat.BubbleFile
import com.zenmerex.app.ui.chat.BubbleGroup
import com.zenmerex.app.ui.chat.BubblePhotos
import com.zenmerex.app.ui.chat.BubbleVoice
import com.zenmerex.app.ui.chat.MediaMessageBubble
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.MessageReactions
import com.zenmerex.app.ui.chat.MessageWidths
import com.zenmerex.app.ui.chat.TickState
import kotlin.collections.emptyList

/**
 * DM conversation bubble — always the shared [MediaMessageBubble], with every
 * argument passed straight through.
 */
@Composable
fun PeopleBubble(
    mine: Boolean, group: BubbleGroup,
    maxWidth: Dp = MessageWidths.bubble(mine),
    text: String, time: String, ticks: TickState?,
    actions: List<MessageAction>,
    modifier: Modifier = Modifier,
    replyTo: ReplyRef? = null,
    onOpenReply: ((ReplyRef) -> Unit)? = null,
    photos: BubblePhotos? = null,
    voice: BubbleVoice? = null,
    files: List<com.zenmerex.app.ui.chat.BubbleFile>? = emptyList(),
    reactions: com.zenmerex.app.ui.chat.MessageReactions? = null,
    onAsk: ((String) -> Unit)? = null,
    warning: String? = null, calm: Boolean = false, onClick: (() -> Unit)? = null,
    forwardedFrom: String? = null,
    attachments: List<com.zenmerex.app.ui.chat.BubbleAttachment>? = null,
    author: com.zenmerex.app.ui.chat.BubbleAuthor? = null,
) {
    // files is the only argument reshaped on the way through: a caller passing files = null
    // reaches MediaMessageBubble with an empty list, the same as omitting it. attachments,
    // reactions and the other nullable values are forwarded as given, null included.
    MediaMessageBubble(
        mine = mine, group = group, maxWidth = maxWidth,
        text = text, time = time, ticks = ticks, actions = actions,
        modifier = modifier,
        replyTo = replyTo, onOpenReply = onOpenReply,
        photos = photos, voice = voice, files = files.orEmpty(),
        reactions = reactions, onAsk = onAsk,
        warning = warning, calm = calm, onClick = onClick,
        forwardedFrom = forwardedFrom, attachments = attachments,
        author = author,
    )
}
