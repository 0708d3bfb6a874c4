/*
 * Applies the emoji and symbol fonts to spans of an annotated string, using the runs that the
 * loaded catalogue finds in its text; the composable wrapper redoes this when the catalogue or the
 * font changes.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/**
 * [text] with its emoji drawn in the colour emoji font and its text-style symbols in the
 * symbol font. Unchanged while the catalogue or the fonts are not loaded.
 */
fun withEmojiFont(text: AnnotatedString): AnnotatedString {
    // When EMOJI_SPANS is off, no fonts are applied at all.
    if (!EMOJI_SPANS) return text
    val runs = EmojiCatalogCache.value?.presentation?.runs(text.text).orEmpty()
    if (runs.isEmpty()) return text
    val emoji = emojiFamily
    val symbols = TextSymbolFamily
    return buildAnnotatedString {
        append(text)
        for (run in runs) {
            // A run whose font is not loaded keeps the text's own font.
            val family = (if (run.emoji) emoji else symbols) ?: continue
            // Run ranges are inclusive and addStyle's end is exclusive: a run over 3..4 is styled
            // from 3 until 5.
            addStyle(SpanStyle(fontFamily = family), run.range.first, run.range.last + 1)
        }
    }
}

@JvmName("withEmojiFontOn")
fun AnnotatedString.withEmojiFont(): AnnotatedString = withEmojiFont(this)

/** [text] with emoji fonts, redone when the catalogue or the emoji font arrive. */
@Composable
fun rememberEmojiText(text: AnnotatedString): AnnotatedString {
    val catalog = EmojiCatalogCache.value
    val family = emojiFamily
    return remember(text, catalog, family) { withEmojiFont(text) }
}
