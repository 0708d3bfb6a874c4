package com.zenmerex.app.ui.notes

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.ui.chat.MarkdownInput
import java.util.UUID

/**
 * A note being edited: the body's ordered parts (typed text and pictures) plus where typing went.
 *
 * A picture on its way is dropped into the text as a temporary [Part.Coming] block, then swapped
 * for a [Part.Picture] by [placePicture]. Everything else stays ordinary text.
 *
 * [text] writes it back in that same order: a Picture becomes a `![caption](url)` line;
 * everything else is prose.
 */
@Stable
internal class NoteDraft(text: String) {

    val parts = mutableStateListOf<Part>().apply { addAll(split(text)) }

    /** Where typing goes and the buttons act on. Starts at the first text block. */
    var focused by mutableStateOf(parts.firstOrNull { it is Part.Words } as? Part.Words)

    /** The note body in the shape it is written, pictures as `![caption](url)` lines. */
    fun text(): String = parts.mapNotNull {
        when (it) {
            is Part.Words ->
                it.value.text.takeIf { body -> body.isNotEmpty() }
            is Part.Picture ->
                // A stray "]" or a newline would tear the bracket the caption is read back out of.
                "![${it.caption.replace("]", ")").replace("\n", " ").trim()}](${it.url})"
            is Part.Coming -> null
        }
    }.joinToString("\n")

    /** Forget every edit and start again from [text]. */
    fun reset(text: String) {
        parts.clear()
        parts += split(text)
        focused = parts.firstOrNull { it is Part.Words } as? Part.Words
    }

    /**
     * Put [change] on the block typing is in, or else on the last text block.
     * Does nothing when there is no text block.
     */
    fun change(change: (TextFieldValue) -> TextFieldValue) {
        val block = focused ?: parts.filterIsInstance<Part.Words>().lastOrNull() ?: return
        block.value = change(block.value)
    }

    /** The formattings in force where typing is, read from the focused block's own text. */
    fun marks(): Set<MarkdownInput.Mark> =
        focused?.let { MarkdownInput.marksAt(it.value) } ?: emptySet()

    /** Drop a picture in as a temporary block where typing is, and hand it back. */
    fun startPicture(name: String): Part.Coming {
        val coming = Part.Coming(name)
        val block = focused ?: parts.filterIsInstance<Part.Words>().lastOrNull()
        if (block == null) {
            // No text block: the picture goes at the end, followed by an empty one.
            parts += coming
            parts += Part.Words(TextFieldValue(""))
            return coming
        }
        val column = parts.indexOf(block)
        val text = block.value.text
        val cursor = block.value.selection.max.coerceIn(0, text.length)

        // The block is broken at the end of the line typing is on, so the picture lands after
        // that line rather than in the middle of it.
        val lineEnd = text.indexOf('\n', cursor).let { if (it < 0) text.length else it }
        val before = text.substring(0, lineEnd)
        // The newline at the break is dropped because text() puts it back when joining blocks. For
        // "ab\ncd" with the cursor at 1: before is "ab", after is "cd".
        val after = text.substring(lineEnd).removePrefix("\n")

        block.value = TextFieldValue(before, TextRange(before.length))
        val rest = Part.Words(TextFieldValue(after, TextRange(0)))
        // The order is text, then the temporary block, then the rest, and typing moves on to the
        // rest.
        parts.add(column + 1, coming)
        parts.add(column + 2, rest)
        focused = rest
        return coming
    }

    /** The file is here: the block turns into the picture at the exact place it sat. */
    fun placePicture(coming: Part.Coming, blob: String) {
        val column = parts.indexOf(coming)
        // A temporary block already dropped is no longer found, so a late arrival changes nothing.
        if (column >= 0) parts[column] = Part.Picture("note-file:$blob", caption = "")
    }

    /** The picture never arrived: take its block back out. */
    fun dropComing(coming: Part.Coming) = removeAt(parts.indexOf(coming))

    /** Take a picture back out of the note. Only its block goes, not the file. */
    fun removePicture(picture: Part.Picture) = removeAt(parts.indexOf(picture))

    private fun removeAt(column: Int) {
        if (column < 0) return
        parts.removeAt(column)
        // The text around it rejoins into one block.
        val above = parts.getOrNull(column - 1) as? Part.Words ?: return
        // After the first removal the block that was below now sits at column.
        val below = parts.getOrNull(column) as? Part.Words ?: return
        val joined = listOf(above.value.text, below.value.text)
            .filter { it.isNotEmpty() }
            .joinToString("\n")
        // The cursor goes where the upper text used to end; the length is read before the new
        // value is set.
        above.value = TextFieldValue(joined, TextRange(above.value.text.length))
        parts.removeAt(column)
        // Compared by identity, since two blocks can hold the same text.
        if (focused === below) focused = above
    }

    sealed interface Part {
        /** A unique identity for the block. */
        val key: String

        /** Prose. [value] is a [TextFieldValue] so the selection lives with the text. */
        class Words(value: TextFieldValue) : Part {
            override val key = UUID.randomUUID().toString()
            var value by mutableStateOf(value)

            val focus = FocusRequester()
        }

        /** A picture whose file is still on its way; it holds the place where the picture will land. */
        class Coming(val name: String) : Part {
            override val key = UUID.randomUUID().toString()
        }

        /** An attachment the note already has; its caption is written in the bracket of its line. */
        class Picture(
            val url: String,
            caption: String,
        ) : Part {
            override val key = UUID.randomUUID().toString()
            var caption by mutableStateOf(caption)
        }
    }

    companion object {

        fun split(text: String): List<Part> {
            val out = ArrayList<Part>()
            val words = ArrayList<String>()
            fun flush() {
                out += Part.Words(TextFieldValue(words.joinToString("\n")))
                words.clear()
            }
            var onFence = false
            for (line in text.split('\n')) {
                // Inside a code fence a picture line stays text.
                val fence = line.trimStart()
                // The fence is toggled before the picture check, so the fence line itself is never
                // read as a picture.
                if (fence.startsWith("```") || fence.startsWith("~~~")) onFence = !onFence
                val picture = if (onFence) null else NoteMarkdown.pictureLine(line)
                if (picture == null) {
                    words += line
                } else {
                    // Closing the text gathered so far before each picture means a text block
                    // always sits on both sides of a picture; two pictures in a row get an empty
                    // one between them.
                    flush()
                    out += Part.Picture(url = picture.second, caption = picture.first)
                }
            }
            // Always adds a final text block, so an empty note still gives one empty text block to
            // type into.
            flush()
            return out
        }
    }
}
