package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.media.MusicRow
import com.zenmerex.app.ui.media.VoiceMessageRow

@Composable
private fun mediaMessageBubbleContent(
    modifier: Modifier,
    mine: Boolean,
    actions: List<MessageAction>,
    emoji: Int,
    photosAlone: Boolean,
    group: BubbleGroup,
    reactions: MessageReactions?,
    onAsk: (String) -> Unit,
    text: String,
    time: String,
    ticks: TickState,
    onClick: () -> Unit,
    allowedWidth: Float,
    media: List<BubbleAttachment>,
    replyTo: ReplyRef?,
    forwardedFrom: String?,
    author: BubbleAuthor,
    style: TextStyle,
    quoteAccent: Long,
    onOpenReply: (ReplyRef) -> Unit,
    warning: String?,
    calm: Boolean,
) {
    Column(modifier.fillMaxWidth().bubbleRow(mine),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // Messages with a positive emoji count get a fixed 12 dp rounded shape. Other messages use
        // the bubble shape, whose third argument is true only when the message is not at the
        // bottom of its group and is not a photos-only bubble.
        val shape = when {
            emoji > 0 -> RoundedCornerShape(12.dp)
            else      -> BubbleShape(mine, group, !group.bottom && !photosAlone)
        }
        // Plain text is shown as is; anything else is prepared as markdown first.
        MessageMenuArea(actions, Modifier.clip(shape), true, reactions?.pick, onAsk,
            if (BubbleText.isPlain(text)) MessageBody(text, selectable = false, onAsk = onAsk)
            else MessageBody(MarkdownInput.forDisplay(text), onAsk = onAsk)) {
            mediaMessageBubbleBody(mine, group, text, time, ticks, reactions, emoji, photosAlone, onClick,
                allowedWidth, media, replyTo, forwardedFrom, author, style, quoteAccent, onOpenReply)
        }
        // The warning line appears only when a warning is given. A calm warning uses the muted
        // variant colour; any other uses the error colour.
        warning?.let {
            AppText(
                it,
                style = MaterialTheme.typography.labelSmall,
                color = if (calm) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error,
                modifier = Modifier.bubbleBody(mine).padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}

@Composable
private fun mediaMessageContentMeta(metaIn: @Composable ((Color) -> Unit), ink: Color) {
    metaIn(ink)
}

@Composable
private fun mediaMessageVideoAttachment(attachment: BubbleAttachment.Video, inset: Boolean) {
    VideoBlock(attachment.value, inset)
}

@Composable
private fun mediaMessageMarkdown(shown: String, mine: Boolean, ink: Color) {
    ChatMarkdown(shown,
        chatMarkdownColors(mine, ink),
        chatMarkdownTypography(if (mine) ink else null),
        Modifier.fillMaxWidth())
}

@Composable
private fun mediaMessageText(text: String, link: Color, ink: Color, style: TextStyle) {
    AppText(rememberBubbleText(text, link), color = ink, style = style)
}

@Composable
private fun mediaMessageVoice(
    v: BubbleVoice,
    mine: Boolean,
    ink: Color,
    m: @Composable () -> Unit,
    last: Boolean,
) {
    VoiceMessageRow(
        v.item,
        v.queue,
        mine,
        ink,
        m,
        v.actions,
        v.enabled,
        PlayerRowPadding(last),
    )
}

@Composable
private fun mediaMessageAudio(
    a: BubbleAudio,
    mine: Boolean,
    ink: Color,
    m: @Composable () -> Unit,
    last: Boolean,
) {
    // When the audio has no detail text, its size label is shown instead.
    MusicRow(
        a.item,
        a.queue,
        mine,
        ink,
        a.detail ?: PeopleFiles.sizeLabel(a.size),
        m,
        a.actions,
        a.enabled,
        PlayerRowPadding(last),
    )
}
