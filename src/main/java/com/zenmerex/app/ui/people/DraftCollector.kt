package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.chat.AttachmentDraft

import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors changes of the stored draft into the composer. While a message is being edited, new
 * draft text goes to the stash instead of the composer.
 */
private class DraftCollector(
    private val stored: Array<PeopleDrafts.Draft>,
    private val ui: PeopleChatUi,
    private val draft: MutableState<TextFieldValue>,
    private val drafts: MutableState<List<AttachmentDraft>>,
    private val replyTo: MutableState<ReplyRef?>,
) : FlowCollector<PeopleDrafts.Draft> {
    override suspend fun emit(value: PeopleDrafts.Draft) {
        // Only fields that changed since the previous emission are applied, so unchanged fields
        // never overwrite local composer edits.
        val was = stored[0]
        stored[0] = value
        // Text already equal to the composer is skipped so the cursor is not reset; while editing,
        // any text change goes to the stash.
        if (value.text != was.text && (ui.editing != null || value.text != draft.value.text)) {
            // The cursor goes to the end, e.g. text "hello" puts it at 5.
            val taken = TextFieldValue(value.text, TextRange(value.text.length))
            if (ui.editing == null) draft.value = taken else ui.stashed = taken
        }
        if (value.files != was.files && value.files != drafts.value) drafts.value = value.files
        if (value.reply != was.reply && value.reply != replyTo.value) replyTo.value = value.reply
    }
}
