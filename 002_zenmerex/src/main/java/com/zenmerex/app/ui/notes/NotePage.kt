package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.people.PeoplePicker
import com.zenmerex.app.ui.people.rememberPeoplePicker
import com.zenmerex.app.ui.plans.DayChoiceSheet
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * Autosave waits this long after the last edit. Each edit restarts the wait, so typing steadily
 * delays the save until a 700 ms pause.
 */
private const val KEEP_AFTER_MS = 700L

/**
 * The note page: edits a note's title and markdown body, saves shortly after the edits stop,
 * and shows the picture source, full-screen picture and day choice sheets.
 */
@Composable
fun NotePage(
    client: HappierClient,
    item: PlanItem?,                  // null = a fresh draft
    id: String,
    folder: String?,
    folders: Map<String, PlanItem>,
    today: LocalDate,
    actions: NoteActions,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val base = remember { mutableStateOf(item) }                       // persisted snapshot; follows the live one
    val title = rememberSaveable { mutableStateOf(item?.title ?: "") }
    val draft = remember { NoteDraft(item?.text.orEmpty()) }
    // Bumped on every edit so the autosave effect restarts.
    val edits = remember { mutableIntStateOf(0) }
    val added = remember { mutableStateOf<List<PeopleFiles.Ref>>(emptyList()) }   // added, not yet saved
    val editing = rememberSaveable { mutableStateOf(item == null) }                // fresh note opens editable
    val finished = remember { mutableStateOf(false) }
    // Always holds the newest item, so a save started from an older effect or from disposal still
    // sees the current note.
    val latest = rememberUpdatedState(item)
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val menu = remember { mutableStateOf(false) }
    val toTask = remember { mutableStateOf(false) }   // day choice for "make this a task"
    val pictureSheet = remember { mutableStateOf(false) }
    val fullScreen = remember { mutableStateOf<PeopleFiles.Ref?>(null) }                   // the full-screen picture (null = closed)
    val titleFocus = remember { FocusRequester() }
    // A fresh draft focuses its title once it is on the page.
    if (item == null && base.value == null) {
        // requestFocus throws if the requester is not attached yet; that failure is ignored and
        // the title simply stays unfocused.
        LaunchedEffect(Unit) { runCatching { titleFocus.requestFocus() } }
    }
    // Saved files come first, so distinctBy keeps the saved ref when an added one has the same
    // blob.
    val pictures = remember(item?.files, added.value) {
        ((item?.files ?: emptyList()) + added.value).distinctBy { it.blob }
    }
    // Follow changes to the note from outside unless there are unsaved edits.
    LaunchedEffect(item) {
        // Outside changes are applied only when nothing is unsaved; otherwise the pending edits
        // win and are saved over them.
        if (item != null && !noteDirty(title, draft, base, added)) {
            // The title is compared in its derived form from Notes.titleOf, so an equal title is
            // not rewritten and the field is left alone.
            if (item.title != Notes.titleOf(title.value, noteText(draft))) title.value = item.title
            if (item.text.orEmpty() != noteText(draft)) draft.reset(item.text.orEmpty())
            // Moving the snapshot forward makes the note clean against the outside version.
            base.value = item
        }
    }
    // Save a short while after the title or the body stops changing.
    LaunchedEffect(title.value, edits.intValue) {
        // A change to the title or to the edit count cancels the pending delay, so only the last
        // change in a burst saves.
        if (noteDirty(title, draft, base, added)) {
            delay(KEEP_AFTER_MS)
            keepNote(finished, title, draft, base, added, id, folder, actions, latest)
        }
    }
    // Wrapped in updated state so the dispose handler, captured once, calls the newest save
    // lambda.
    val keepNow = rememberUpdatedState { keepNote(finished, title, draft, base, added, id, folder, actions, latest) }
    // Save pending edits when the page leaves the composition.
    DisposableEffect(Unit) { onDispose { keepNow.value() } }
    val picker: PeoplePicker = rememberPeoplePicker(
        { refs, file -> addPictures(scope, actions, draft, client, added, edits, refs, file) },
    )
    val desktop = true  // picks files directly instead of showing the picture sheet
    val tools = NoteTools(
        { draft.change(MarkdownInput::bold); edits.intValue++ },
        { draft.change { secondToolEdit(it) }; edits.intValue++ },
        { draft.change { thirdToolEdit(it) }; edits.intValue++ },
        { draft.change { fourthToolEdit(it) }; edits.intValue++ },
        { if (desktop) picker.pickFiles() else pictureSheet.value = true },
    )
    val picture: @Composable (PeopleFiles.Ref, Modifier) -> Unit = { ref, pictureModifier ->
        NotePicture(client, picker, ref, pictureModifier)
    }
    Column(
        modifier = modifier.background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty label still shows the back control, but only when there is a back handler.
        PageBar(backLabel = if (onBack != null) "" else null, onBack = onBack, compact = true) {
            NoteBarActions(
                title, id, folder, latest, actions, editing, focusManager, keyboard,
                draft, base, added, menu, toTask, finished,
            )
        }
        // The formatting tools show only in edit mode and reflect the marks at the current
        // selection.
        if (editing.value) NoteToolCard(
            tools, draft.marks(),
            Modifier.padding(horizontal = 16.dp).padding(bottom = 6.dp).widthIn(max = 760.dp),
        )
        UnderBars(Modifier.weight(1f)) {
            NoteBody(
                editing, scope, actions, client, picker, draft, added, edits, titleFocus, title,
                item, base, today, folders, pictures, picture, id, fullScreen,
            )
        }
    }
    if (pictureSheet.value) PictureSourceSheet(
        hasCamera = picker.hasCamera,
        onDismiss = { pictureSheet.value = false },
        onFromGallery = { picker.pickPhotos() },
        onTakePhoto = { picker.takePhoto() },
        onFromFiles = { picker.pickFiles() },
    )
    // The full-screen picture, captioned from the note's markdown.
    fullScreen.value?.let { ref ->
        PictureViewer(
            client, ref,
            picker.opened,
            caption = NoteMarkdown.captionOf(item?.text ?: noteText(draft), ref.blob),
            title = title.value,
        ) { fullScreen.value = null }
    }

    // Pick a day to make the note a task for.
    if (toTask.value) {
        val zone = ZoneId.systemDefault()
        DayChoiceSheet(title = "Сделать делом", today = today, noDateLabel = "Без даты",
            onDismiss = { toTask.value = false },
            onPick = { day ->
                makeTask(actions, zone, title, draft, id, folder, latest, base, added, finished, day)
            }
        )
    }
}

/** A compact, tinted, tappable folder chip. */
@Composable
private fun FolderChip(name: String, onClick: () -> Unit) {
    val tint = MaterialTheme.colorScheme.primary
    // A 50 percent corner radius gives a pill shape, filled with the primary color at 14 percent
    // opacity.
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = tint.copy(alpha = .14f), contentColor = tint) {
        Text(name)
    }
}
