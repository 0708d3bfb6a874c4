package com.zenmerex.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.theme.LocalExtraColors

// Agent markdown WITHOUT media: a text bubble with the time meta line
// and the reactions, the text rendered as markdown.
@Composable
internal fun AgentMarkdownTextContent(
    item: ChatItem.AgentText,
    ink: Color,
    time: String?,
    reactions: MessageReactions?,
    hasMedia: Boolean,
) {
    // Computed from the raw markdown text, not from the rendered output.
    val plain = BubbleText.isPlain(item.text)
    // link colour from the theme extras, the primary colour if unspecified
    val extra = LocalExtraColors.current
    // takeIf yields null for an unspecified link colour, so the primary colour is used only then.
    val accent = extra.link.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.primary
    // Unlike the media variant, the width is not clamped to parent constraints. measureText gets
    // the raw markdown, markup characters included.
    MessageContent(
        outgoing = false,
        textInk = ink,
        plainEmoji = plain,
        linkInk = accent,
        time = time,
        reactions = reactions,
        maxBubbleWidth = MessageWidths.incoming,
        text = item.text, // a11y/copy: the RAW markdown text
        measureText = item.text,
        meta = { if (time != null) BubbleMeta(time = time, tick = null, ink = ink) },
        // only text-only streams show the cursor here
        cursor = if (item.streaming && !hasMedia) ({ StreamingCursor() }) else null,
        contentText = {
            ChatMarkdown(
                markdown = item.text,
                colors = chatMarkdownColors(ink = ink),
                typography = chatMarkdownTypography(),
            )
        },
    )
}
