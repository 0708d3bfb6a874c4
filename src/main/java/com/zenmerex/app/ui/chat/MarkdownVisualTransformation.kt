/*
 * Builds the chat field's display text in passes: table alignment on the raw text, annotate on the
 * aligned text, boxes on the styled result when note is set, then the emoji font. Cursor offsets
 * are chained through the same passes, forward for original-to-display and in reverse for the way
 * back. equals compares all four colors so an equal instance can count as unchanged.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.zenmerex.app.ui.emoji.withEmojiFont

/** Table alignment + `annotate` + `boxes` (when [note] is set) + the emoji font, as one transformation for the chat field. */
internal class MarkdownVisualTransformation(
    private val marker: Color,
    private val accent: Color,
    private val note: Color? = null,
    private val box: Color = marker,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val rows = MarkdownInput.alignTables(text.text)
        val styled = MarkdownInput.annotate(rows.text, marker, accent, note)
        // Without note, the boxes pass is skipped and the table mapping alone is used.
        if (note == null) return TransformedText(styled.withEmojiFont(), rows.mapping)
        val marked = MarkdownInput.boxes(styled, accent, box)
        // When the boxes pass returns the identity mapping, the table-alignment mapping is enough.
        val mapping = if (marked.second === OffsetMapping.Identity) rows.mapping
        else object : OffsetMapping {
            /**
             * Original offsets go through the table mapping first and then the boxes mapping.
             */
            override fun originalToTransformed(offset: Int) =
                marked.second.originalToTransformed(rows.mapping.originalToTransformed(offset))

            /**
             * The reverse path undoes boxes first, then the tables.
             */
            override fun transformedToOriginal(offset: Int) =
                rows.mapping.transformedToOriginal(marked.second.transformedToOriginal(offset))
        }
        return TransformedText(marked.first.withEmojiFont(), mapping)
    }

    override fun equals(other: Any?) = other is MarkdownVisualTransformation &&
        other.marker == marker && other.accent == accent && other.note == note && other.box == box

    /**
     * box is left out, so instances that differ only in box share a hash.
     */
    override fun hashCode() = ((marker.hashCode() * 31 + accent.hashCode()) * 31 + (note?.hashCode() ?: 0))
}
