package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.model.ChatItem
import kotlin.comparisons.minOf

// Agent markdown WITH media: the text, the media and the reactions share
// one media bubble, capped at the incoming bubble width.
@Composable
internal fun AgentMarkdownMediaContent(
    item: ChatItem.AgentText,
    time: String?,
    ink: Color,
    media: List<BubbleAttachment>,
    reactions: MessageReactions?,
) {
    // BoxWithConstraints supplies maxWidth, so the bubble is capped at the smaller of the parent's
    // space and MessageWidths.incoming.
    BoxWithConstraints {
        // Agent bubbles pass no tick, no reply quote and no selection here.
        MediaMessageContent(
            outgoing = false,
            maxBubbleWidth = minOf(maxWidth, MessageWidths.incoming),
            caption = item.text,
            time = time,
            tick = null,
            textInk = ink,
            textStyle = MaterialTheme.typography.bodyLarge,
            replyTo = null,
            media = media,
            reactions = reactions,
            selected = false,
            // typing cursor while the reply is still streaming in
            cursor = if (item.streaming) ({ StreamingCursor() }) else null,
            // the time stamp floats over the media
            metaFloats = true,
        )
    }
}
