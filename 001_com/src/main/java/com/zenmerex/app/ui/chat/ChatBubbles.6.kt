package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.text.SafeLinks
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.emoji.emojiFamily
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalChatStyle

/**
 * [text] linkified in the [link] colour with the emoji font applied, remembered until the
 * text, the colour or the emoji font changes.
 */
@Composable
fun rememberBubbleText(text: String, link: Color): AnnotatedString {
    // Read outside remember so the emoji font is a key, and the text is rebuilt when the font
    // changes.
    val emoji = emojiFamily
    return remember(text, link, emoji) { linkified(text, link).withEmojiFont() }
}

/**
 * [text] with every URL underlined and clickable, in the given [color].
 */
fun linkified(text: String, color: Color): AnnotatedString {
    val spans = SafeLinks.plainLinks(text)

    var at = 0
    return buildAnnotatedString {
        spans.forEach { span ->
            append(text.substring(at, span.start))
            pushLink(
                LinkAnnotation.Url(
                    span.url,
                    TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline)),
                ),
            )
            append(span.text)
            pop()
            // Moves past the link's own text, so the next gap starts right after it. For "see a.io
            // now" with a span at 4 reading "a.io", at becomes 8 and the tail is " now". Spans
            // must come in order, not overlap, and match the text at their start, or substring
            // throws or text repeats.
            at = span.start + span.text.length
        }
        // With no links this appends the whole text.
        append(text.substring(at))
    }
}

/**
 * The date pill a chat drops in wherever the day rolls over.
 */
@Composable
fun DayPill(label: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        AppText(
            label,
            Modifier
                .clip(RoundedCornerShape(50)).background(dayFill())
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = dayInk(),
            style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The fill of a center pill: the card colour over a plain wallpaper, otherwise a
 * translucent tint that depends on whether the theme is dark.
 */
@Composable
fun dayFill(): Color {
    val tokens = LocalAppTokens.current; val look = LocalChatStyle.current.look
    // A plain wallpaper wins before the dark check. Null tokens fall to the black tint.
    return when {
        look.wallpaper.isPlain() -> cardColor()
        tokens?.dark == true -> tokens.card2.copy(alpha = 0.86f)
        else -> Color.Black.copy(alpha = 0.22f)
    }
}

/** Ink for a center pill, matching [dayFill]. */
@Composable
fun dayInk(): Color {
    val tokens = LocalAppTokens.current; val look = LocalChatStyle.current.look
    return when {
        look.wallpaper.isPlain() -> MaterialTheme.colorScheme.onSurfaceVariant
        tokens?.dark == true -> tokens.text
        else -> Color.White
    }
}
