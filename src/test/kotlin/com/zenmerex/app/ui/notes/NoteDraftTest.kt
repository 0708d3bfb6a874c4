/*
 * Walks one NoteDraft through several steps: parsing a markdown note into Words and Picture parts,
 * editing it with MarkdownInput, adding and removing pictures, and writing it back with text().
 * Each assertion compares the whole markdown, so part order and escaping are checked together.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.ui.text.TextRange
import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.chat.MdFormat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NoteDraftTest {
    private val fence = "```"

    @Test
    fun aPictureAddedWhileTypingLandsAfterTheLineAndTheNoteIsWrittenBackAsMarkdown() {
        val body = "# Поход\nвзять палатку\n$fence\n![схема](note-file:old)\n$fence\n![карта](note-file:map)\nконец"
        val draft = NoteDraft(body)
        // A picture line inside a code block stays text; the one after it is a picture.
        assertEquals(listOf("карта"), draft.parts.filterIsInstance<NoteDraft.Part.Picture>().map { it.caption })
        assertEquals(body, draft.text())

        // Offset 16 falls inside "палатку": "# Поход\n" is 8 characters and "взять " adds 6, so
        // the word starts at 14 and toggleWord bolds all of it.
        draft.change { it.copy(selection = TextRange(16)) }
        draft.change { MarkdownInput.toggleWord(it, MdFormat.Bold) }
        assertTrue(MarkdownInput.Mark.Bold in draft.marks())
        val coming = draft.startPicture("photo.jpg")
        // Nothing is written for a picture still on its way.
        assertEquals("# Поход\nвзять **палатку**\n$fence\n![схема](note-file:old)\n$fence\n![карта](note-file:map)\nконец", draft.text())
        draft.placePicture(coming, "b1")
        draft.parts.filterIsInstance<NoteDraft.Part.Picture>().first().caption = "вид [сверху]"
        // The new picture sits right after the bolded line. The "]" in its caption is written as
        // ")", so it cannot end the alt text early.
        assertEquals("# Поход\nвзять **палатку**\n![вид [сверху)](note-file:b1)\n$fence\n![схема](note-file:old)\n$fence\n![карта](note-file:map)\nконец", draft.text())

        // Taking the map out joins the text around it into one block again.
        draft.removePicture(draft.parts.filterIsInstance<NoteDraft.Part.Picture>().last())
        // Two Words parts remain: the text before the new picture, and everything after it, with
        // the code block kept as text.
        assertEquals(listOf("# Поход\nвзять **палатку**", "$fence\n![схема](note-file:old)\n$fence\nконец"),
            draft.parts.filterIsInstance<NoteDraft.Part.Words>().map { it.value.text })
        assertEquals("вид [сверху)", NoteDraft(draft.text()).parts.filterIsInstance<NoteDraft.Part.Picture>().single().caption)
    }
}
