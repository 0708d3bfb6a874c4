package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import com.zenmerex.app.ui.AppText

// Content lambda used by TextWithMeta; draws the message text in the bubble's own colour and style.
@Composable
private fun textWithMetaContent(text: AnnotatedString, ink: Color, style: TextStyle) {
    // No fallback or merging happens here; the caller's ink and style are passed through
    // unchanged.
    AppText(
        text = text,
        color = ink,
        style = style,
    )
}
