package com.zenmerex.app.ui.notes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.people.sealIntoChat
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Builds the note item from the editor state, or null when there is no title to give it. */
private fun currentItem(
    id: String,
    folder: String,
    latest: State<PlanItem?>,
    base: MutableState<PlanItem?>,
    added: MutableState<List<PeopleFiles.Ref>>,
    title: String,
    draft: NoteDraft,
): PlanItem? {
    val name = Notes.titleOf(title, noteText(draft)) ?: return null
    return typedOnto(latest.value, base.value, id, name, noteText(draft).ifBlank { null }, added.value, folder)
}

/** Saves the note: updates the local base at once and sends the change through the actions. */
private fun commit(
    id: String,
    folder: String,
    actions: NoteActions,
    title: MutableState<String>,
    draft: NoteDraft,
    base: MutableState<PlanItem?>,
    added: MutableState<List<PeopleFiles.Ref>>,
    latest: State<PlanItem?>,
    then: (PlanItem) -> PlanItem = { it },
) {
    val name = Notes.titleOf(title.value, noteText(draft)) ?: return
    // A blank body is stored as null rather than as an empty text.
    val body = noteText(draft).ifBlank { null }
    val sent = added.value
    // Captured before the base is overwritten below, so commitResult still sees the base as it was
    // before this save.
    val onto = base.value
    // Built from the typed values alone; it is stored only when neither the base nor the latest
    // item exists.
    val fresh = typedOnto(null, null, id, name, body, sent, folder)
    // Files are merged with the newly added ones, one per blob.
    base.value = (onto ?: latest.value)?.let {
        // distinctBy keeps the first item per blob, so existing files win over added ones: [a, b]
        // plus [b, c] gives [a, b, c].
        it.copy(title = name, text = body, files = (it.files + sent).distinctBy { f -> f.blob })
    } ?: fresh
    // Cleared once captured in sent, so the next commit does not send the same files again.
    added.value = emptyList()
    actions.update(id) { there -> commitResult(onto, id, name, body, sent, folder, then, there) }
}

/** Commits only while the page is not finished and has unsaved changes. */
private fun keep(
    finished: Boolean,
    title: MutableState<String>,
    draft: NoteDraft,
    base: MutableState<PlanItem?>,
    added: MutableState<List<PeopleFiles.Ref>>,
    id: String,
    folder: String,
    actions: NoteActions,
    latest: State<PlanItem?>,
) {
    if (finished || !isDirty(title, draft, base, added)) return
    commit(id, folder, actions, title, draft, base, added, latest)
}

private fun readKeepNow(state: State<KFunction<Unit>>) = state.value
private fun readMenu(state: MutableState<Boolean>) = state.value
private fun writeMenu(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readToTask(state: MutableState<Boolean>) = state.value
private fun writeToTask(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readPictureSheet(state: MutableState<Boolean>) = state.value
private fun writePictureSheet(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readFullScreen(state: MutableState<PeopleFiles.Ref?>) = state.value
private fun writeFullScreen(state: MutableState<PeopleFiles.Ref?>, v: PeopleFiles.Ref?) { state.value = v }

/**
 * Uploads each picked picture in its own coroutine and places it into the note.
 *
 * Only images are accepted; other files get a notice instead.
 */
private fun putPictures(
    scope: CoroutineScope,
    client: HappierClient,
    draft: NoteDraft,
    added: MutableState<List<PeopleFiles.Ref>>,
    edits: MutableIntState,
    picked: List<AttachmentSource>,
    spooled: File,
    actions: NoteActions,
) {
    picked.forEach { pick ->
        scope.launch {
            // CancellationException is rethrown so that cancelling the scope ends the upload
            // instead of showing a notice.
            val spool = try {
                withContext(Dispatchers.IO) { pickAttachment(pick, spooled) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                actions.notice(ErrorText.of(e, "Картинка не открылась"))
                return@launch
            }
            // Either a known image extension or an "image/" mime type is enough; a null mime type
            // only passes on the extension.
            if (MediaRefs.kind(spool.name) != FileKind.Image && spool.mimeType?.startsWith("image/") != true) {
                actions.notice("В заметку встаёт только картинка — файл положите в папку")
                return@launch
            }
            val token = draft.startPicture(spool.name)
            try {
                val sealed = sealIntoChat(client, "account-notes", spool.file, spool.name, spool.mimeType)
                added.value = added.value + sealed
                draft.placePicture(token, sealed.blob)
                // Counts the placed picture as an edit to the note.
                edits.intValue++
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                draft.dropComing(token)
                actions.notice(ErrorText.of(e, "Картинка не загрузилась"))
            } finally {
                // Runs after success, failure and cancellation of the upload alike.
                pick.release()
            }
        }
    }
}

private fun readBitmap(state: MutableState<ImageBitmap?>) = state.value
private fun writeBitmap(state: MutableState<ImageBitmap?>, v: ImageBitmap?) { state.value = v }
