package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.video.TranscribeAt

@Composable
private fun BubbleColumnContent(
    mine: Boolean,
    time: String,
    ticks: TickState,
    replyTo: ReplyRef,
    forwardedFrom: String,
    author: BubbleAuthor,
    round: BubbleRound,
    onOpenReply: (ReplyRef) -> Unit
) {
    // Own messages align to the end edge, others to the start edge.
    Column(
        modifier = bubbleBody(Modifier, mine),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        // The author, forwarded and reply plates sit above the round media, so they stay in this
        // order.
        RoundPlates(
            author = author,
            forwardedFrom = forwardedFrom,
            replyTo = replyTo,
            onOpenReply = onOpenReply
        )
        // The transcribe control goes on the side opposite the bubble's alignment: left for own
        // messages, which are end-aligned, and right for others.
        round.draw(
            Modifier,
            if (mine) TranscribeAt.Left else TranscribeAt.Right
        )
        // Time and ticks on a dark translucent pill below the round media.
        BubbleMeta(
            time = time,
            ticks = ticks,
            textColor = Color.White,
            modifier = Modifier
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(alpha = 0.42f))
                .padding(horizontal = 7.dp, vertical = 2.dp)
        )
    }
}

@Composable
private fun MediaMessageBubbleMessage(
    mine: Boolean,
    group: BubbleGroup,
    text: String,
    time: String,
    ticks: TickState,
    reactions: MessageReactions,
    emoji: Int,
    photosAlone: Boolean,
    onClick: () -> Unit,
    allowedWidth: Float,
    media: List<Any>,
    replyTo: ReplyRef,
    forwardedFrom: String,
    author: BubbleAuthor,
    style: TextStyle,
    quoteAccent: Long,
    onOpenReply: (ReplyRef) -> Unit
) {
    // The reply is passed as null here because the overlay body draws its own reply plate. Passing
    // it in both places would show it twice. The tail is hidden unless this is the last bubble of
    // its group, but photosAlone always keeps it. The tail is hidden unless this is the last
    // bubble of its group, but photosAlone always keeps it.
    MessageBubble(
        mine = mine,
        group = group,
        text = text,
        time = time,
        ticks = ticks,
        reactions = reactions,
        replyTo = null,
        isEmojiOnly = emoji > 0,
        hideTail = !group.bottom && !photosAlone,
        transparentBg = false,
        onLongPress = onClick,
        compactTime = false,
        overlay = {
            MediaMessageBubbleBody(
                allowedWidth = allowedWidth,
                media = media,
                replyTo = replyTo,
                forwardedFrom = forwardedFrom,
                author = author,
                text = text,
                mine = mine,
                time = time,
                reactions = reactions,
                ticks = ticks,
                style = style,
                quoteAccent = quoteAccent,
                onOpenReply = onOpenReply
            )
        }
    )
}
