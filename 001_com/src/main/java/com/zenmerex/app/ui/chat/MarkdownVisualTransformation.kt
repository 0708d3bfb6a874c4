package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.zenmerex.app.ui.emoji.withEmojiFont

/**
 * Visual transformation for a Markdown editor: tables are aligned and the text is annotated
 * with the [marker] and [accent] colors and the emoji font, while the edited text itself stays as typed.
 */
class MarkdownVisualTransformation private constructor(

    private val marker: Color,

    private val accent: Color

) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {

        // Aligning tables can change the text length. Its mapping translates offsets between the
        // typed text and the displayed text.
        val aligned = MarkdownInput.alignTables(text.text)

        // Annotation runs on the aligned text, so span offsets refer to the displayed text.
        val transformed = MarkdownInput.annotate(aligned.text, marker, accent)

        val formatted = withEmojiFont(transformed)

        return TransformedText(formatted, aligned.mapping)

    }

    override fun equals(other: Any?): Boolean = other is MarkdownVisualTransformation
        && other.marker == marker
        && other.accent == accent

    // Consistent with equals, so equal instances count as the same transformation.

    override fun hashCode(): Int = marker.hashCode() * 31 + accent.hashCode()

}
