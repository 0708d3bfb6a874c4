/*
 * Highlights one run of new text in a field: the wrapped transformation runs first, then a
 * background colour is laid over the range it was given. The companion's added compares the old
 * and new field values to find that range, trims any leading whitespace from it, and returns null
 * when nothing coloured is needed.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.AnnotatedString

class FreshWords private constructor(
    private val inner: VisualTransformation,
    private val range: TextRange,
    private val color: Color,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val t = inner.filter(text)
        // The range is clamped to the current text, then mapped through the inner offsets. For
        // example, a stale range 3..10 on a 6-character text becomes 3..6.
        val start = t.offsetMapping.originalToTransformed(
            range.min.coerceIn(0, text.length))
        val end = t.offsetMapping.originalToTransformed(
            range.max.coerceIn(0, text.length))
        // An empty or inverted range returns the inner result untouched.
        if (end <= start) return t
        return TransformedText(buildAnnotatedString {
            append(t.text)
            addStyle(SpanStyle(background = color), start, end)
        }, t.offsetMapping)
    }

    // Compared by its inputs, so an equal transformation is not seen as a change.
    override fun equals(other: Any?): Boolean = other is FreshWords &&
        other.inner == inner && other.range == range && other.color == color

    override fun hashCode(): Int =
        (inner.hashCode() * 31 + range.hashCode()) * 31 + color.hashCode()

    companion object {
        /** One run of new text to colour, or null. */
        fun added(before: TextFieldValue, after: TextFieldValue): TextRange? {
            val a = before.text
            val b = after.text
            // Only a longer text can have had something added.
            if (b.length <= a.length) return null
            var head = 0
            // head is the shared prefix length. tail is the shared suffix, capped so it never
            // overlaps head. With a="ab" and b="axb", head=1 and tail=1, so the run is 1..2, which
            // is "x".
            while (head < a.length && a[head] == b[head]) head++
            var tail = 0
            while (tail < a.length - head &&
                a[a.length - 1 - tail] == b[b.length - 1 - tail]) tail++
            // Leading whitespace of the added run is left uncoloured.
            val words = b.substring(head, b.length - tail)
            // An all-whitespace addition gives null.
            val lead = words.length - words.trimStart().length
            return if (words.length - lead > 0)
                TextRange(head + lead, b.length - tail) else null
        }
    }
}
