package com.zenmerex.app.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer
import java.io.File

/**
 * One picture of a note, full screen. The file is opened once per blob; if it can't be opened
 * the viewer closes itself.
 */
@Composable
fun PictureViewer(
    client: HappierClient, ref: PeopleFiles.Ref, root: File,
    caption: String?, noteTitle: String?, onClose: () -> Unit,
) {
    var file by remember(ref.blob) { mutableStateOf<File?>(null) }
    LaunchedEffect(ref.blob) {
        // A failed open calls onClose and leaves file null, so nothing is drawn; the effect reruns
        // only when the blob changes.
        file = runCatching { NoteFiles.open(client, ref, root) }.getOrNull() ?: run { onClose(); null }
    }
    // Nothing is drawn until the file has been opened.
    val f = file ?: return
    val hint = "Колесо — приблизить · Esc — закрыть"
    val target = FileTarget.local(f, ref.name, mime = ref.mime)
    FileViewer(
        listOf(target.copy(title = caption ?: ref.name, subtitle = noteTitle?.ifBlank { null })),
        0,
        hint = hint,
        onClose = onClose,
    )
}

/**
 * The typed note laid onto the item as it stands now: a brand-new item when there is none yet,
 * the typed edits straight onto [there] without a [base], else a three-way merge of base → mine
 * against there.
 */
private fun typedOnto(
    there: PlanItem?, base: PlanItem?, id: String, title: String, text: String,
    added: List<PeopleFiles.Ref>, folder: String,
): PlanItem {
    // distinctBy keeps the first entry per blob, so a file the item already holds wins over the
    // same blob in added; a blank text is stored as null.
    fun mine(from: PlanItem): PlanItem =
        from.copy(title = title, text = text.ifBlank { null }, files = (from.files.orEmpty() + added).distinctBy { it.blob })

    return if (there == null) {
        // With nothing there yet, a known base still takes the edits; otherwise the new note gets
        // one timestamp for both createdAt and updatedAt.
        mine(base ?: System.currentTimeMillis().let {
            PlanItem(
                id = id, type = PlanType.Note, title = title,
                createdAt = it, updatedAt = it, source = "app", folder = folder,
            )
        })
    } else if (base == null) {
        mine(there)
    } else {
        // Only base → mine counts as the local change; there carries what changed elsewhere since
        // base.
        PlanStore.merge(base, mine(base), there)
    }
}

private fun noteText(draft: NoteDraft): String = draft.text()

/** True when the page holds something the saved item doesn't: another title, another text, or a file it lacks. */
private fun noteDirty(title: String, draft: NoteDraft, base: PlanItem?, added: List<PeopleFiles.Ref>): Boolean =
    Notes.titleOf(title, noteText(draft)) != base?.title ||
        noteText(draft).ifBlank { null } != base?.text ||
        added.any { a -> base?.files?.none { it.blob == a.blob } != false }
