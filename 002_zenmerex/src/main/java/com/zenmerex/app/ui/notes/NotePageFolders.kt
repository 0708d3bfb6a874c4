/*
 * Edits one note and keeps it saved. NotePage holds the title, a NoteDraft body, a base snapshot
 * of the last saved item and a list of pictures uploaded but not yet saved. noteDirty compares the
 * page against base; an effect saves after a pause in editing, and a dispose handler saves when
 * the page leaves. commit moves base forward at once, then hands actions.update a function that
 * lays the typed state onto whatever item is stored by then, through typedOnto's three-way merge.
 * The same code loads note pictures, shows one full screen, uploads picked pictures into the draft
 * and turns the note into a task.
 */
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
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.people.PeoplePicker
import com.zenmerex.app.ui.people.rememberPeoplePicker
import com.zenmerex.app.ui.plans.DayChoiceSheet
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.ui.AppText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.people.sealIntoChat
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.plans.PlanWhen
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PlainField
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.plans.PlanByline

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
    // Starts as the item the page opened with, or null for a draft. noteDirty measures unsaved
    // work against it, and both commit and the outside-change effect move it forward. A plain
    // remember, unlike the title and the edit mode, so it is rebuilt from item after recreation.
    val base = remember { mutableStateOf(item) }                       // persisted snapshot; follows the live one
    // Survives recreation through rememberSaveable and starts empty for a fresh draft. The
    // autosave effect is keyed on this value, so typing in the title restarts the save delay on
    // its own, without bumping edits.
    val title = rememberSaveable { mutableStateOf(item?.title ?: "") }
    // The body editor state, seeded once with the item's text or an empty string. It also carries
    // the formatting marks shown in the tool card and the picture tokens used while an upload is
    // running.
    val draft = remember { NoteDraft(item?.text.orEmpty()) }
    // Bumped on every edit so the autosave effect restarts.
    val edits = remember { mutableIntStateOf(0) }
    // Refs uploaded into this note but not yet saved with it. pictures merges them in for display,
    // and commit folds them into base and then empties this list.
    val added = remember { mutableStateOf<List<PeopleFiles.Ref>>(emptyList()) }   // added, not yet saved
    // Saved across recreation, so the page keeps its edit or view mode. A fresh draft opens
    // editable because it has nothing to show yet.
    val editing = rememberSaveable { mutableStateOf(item == null) }                // fresh note opens editable
    // Becomes true once the note has been made into a task. keep returns early while it is set, so
    // neither autosave nor disposal writes the note again after that.
    val finished = remember { mutableStateOf(false) }
    // Always holds the newest item, so a save started from an older effect or from disposal still
    // sees the current note.
    val latest = rememberUpdatedState(item)
    // Tied to this composition, so picture uploads launched on it are cancelled when the page
    // leaves.
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The overflow menu flag; NoteBarActions reads and writes it.
    val menu = remember { mutableStateOf(false) }
    val toTask = remember { mutableStateOf(false) }   // day choice for "make this a task"
    val pictureSheet = remember { mutableStateOf(false) }
    val fullScreen = remember { mutableStateOf<PeopleFiles.Ref?>(null) }                   // the full-screen picture (null = closed)
    // Requested once for a fresh draft by the effect below. Failing to get focus is harmless.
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
        if (item != null && !noteDirty(title.value, draft, base.value, added.value)) {
            // The title is compared in its derived form from Notes.titleOf, so an equal title is
            // not rewritten and the field is left alone.
            if (item.title != Notes.titleOf(title.value, noteText(draft))) title.value = item.title
            // The draft is reset only when the texts differ, so an outside change that matches the
            // typed body leaves the editor untouched.
            if (item.text.orEmpty() != noteText(draft)) draft.reset(item.text.orEmpty())
            // Moving the snapshot forward makes the note clean against the outside version.
            base.value = item
        }
    }
    // Save a short while after the title or the body stops changing.
    LaunchedEffect(title.value, edits.intValue) {
        // A change to the title or to the edit count cancels the pending delay, so only the last
        // change in a burst saves.
        if (noteDirty(title.value, draft, base.value, added.value)) {
            // Cancelled and restarted by every key change, so the save runs only after
            // KEEP_AFTER_MS of quiet. Leaving the page also cancels it, and the dispose handler
            // saves instead.
            delay(KEEP_AFTER_MS)
            // Runs with the same state holders as the dispose handler. latest supplies the newest
            // item for the merge, so a save that waited 700 ms does not work from an item that
            // changed during the wait.
            keepNote(finished, title, draft, base, added, id, folder, actions, latest)
        }
    }
    // Wrapped in updated state so the dispose handler, captured once, calls the newest save
    // lambda.
    val keepNow = rememberUpdatedState { keepNote(finished, title, draft, base, added, id, folder, actions, latest) }
    // Save pending edits when the page leaves the composition.
    DisposableEffect(Unit) { onDispose { keepNow.value() } }
    // Picked pictures go to addPictures together with edits, so placing an uploaded picture counts
    // as an edit and restarts the autosave wait.
    val picker: PeoplePicker = rememberPeoplePicker(
        { refs, file -> addPictures(scope, actions, draft, client, added, edits, refs, file) },
    )
    val desktop = true  // picks files directly instead of showing the picture sheet
    // Each of the first four tools changes the draft and then bumps edits; a draft change alone
    // would not restart the autosave effect. The fifth tool adds pictures and leaves the text
    // alone until an upload is placed.
    val tools = NoteTools(
        { draft.change(MarkdownInput::bold); edits.intValue++ },
        { draft.change { secondToolEdit(it) }; edits.intValue++ },
        { draft.change { thirdToolEdit(it) }; edits.intValue++ },
        { draft.change { fourthToolEdit(it) }; edits.intValue++ },
        { if (desktop) picker.pickFiles() else pictureSheet.value = true },
    )
    // Shared by the body for every picture. picker.opened is the root directory that NotePicture
    // opens files under.
    val picture: @Composable (PeopleFiles.Ref, Modifier) -> Unit = { ref, pictureModifier ->
        NotePicture(client, ref, picker.opened, pictureModifier)
    }
    // statusBarsPadding keeps the bar below the status bar, and imePadding lifts the whole column
    // above the on-screen keyboard.
    Column(
        modifier = modifier.background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty label still shows the back control, but only when there is a back handler.
        PageBar(backLabel = if (onBack != null) "" else null, onBack = onBack, compact = true) {
            // Gets the same state holders the page uses, so the bar's actions work on the live
            // title, draft, base and added list rather than on copies.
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
        // weight(1f) gives the body all the height left under the bar and the tool card.
        UnderBars(Modifier.weight(1f)) {
            // Gets the merged pictures list plus the full-screen holder, so tapping a picture
            // there opens the viewer drawn below.
            NoteBody(
                editing, scope, actions, client, picker, draft, added, edits, titleFocus, title,
                item, base, today, folders, pictures, picture, id, fullScreen,
            )
        }
    }
    // The sheet offers gallery, camera and files. hasCamera is passed so the sheet can decide
    // whether to offer the camera.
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
            noteTitle = title.value,
        ) { fullScreen.value = null }
    }

    // Pick a day to make the note a task for.
    if (toTask.value) {
        // Read when the sheet is composed. The same zone goes into makeTask for writing the day
        // and converting the note.
        val zone = ZoneId.systemDefault()
        // The no-date label lets the user pick no day. Whatever is picked, including none, goes to
        // makeTask.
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
    // One color serves as the text color and, at lower opacity, as the fill, so chip and label
    // stay in the same hue.
    val tint = MaterialTheme.colorScheme.primary
    // A 50 percent corner radius gives a pill shape, filled with the primary color at 14 percent
    // opacity.
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = tint.copy(alpha = .14f), contentColor = tint) {
        Text(name)
    }
}

// Loads a note's picture in the background and shows it, a loading placeholder, or an error.
@Composable
fun NotePicture(
    client: HappierClient,
    ref: PeopleFiles.Ref,
    root: File,
    modifier: Modifier,
) {
    // Keys both remembered states and the loading effect, so switching refs resets and reloads
    // everything at once.
    val blob = ref.blob
    // Both states are keyed on the blob, so a new picture starts blank and not failed.
    var bitmap by remember(blob) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(blob) { mutableStateOf(false) }

    // Restarts when the blob changes and cancels a load still running for the old blob.
    LaunchedEffect(blob) {
        try {
            // Gives a local File for the ref under root. This call is not moved to the IO
            // dispatcher here; only the decode below is.
            val file = NoteFiles.open(client, ref, root)
            // Decoding runs off the main thread. The result is written back on the effect's own
            // dispatcher.
            bitmap = withContext(Dispatchers.IO) { decodeNoteBitmap(file) }
            // A decode that returns null counts as a failure.
            if (bitmap == null) failed = true
        } catch (e: CancellationException) {
            // Cancellation comes from a blob change or from leaving the composition. Rethrowing it
            // keeps such a load from being shown as a failed picture.
            throw e
        } catch (_: Exception) {
            // Any failure to open or decode ends in the error text instead of an endless spinner.
            failed = true
        }
    }

    // Prefers the stored width and height when both are positive, then the decoded bitmap's size,
    // then 4:3. For example, 1200x900 gives 1.33. The bitmap height is floored at 1 to avoid
    // dividing by zero.
    val ratio = ref.width?.takeIf { it > 0 }?.let { w ->
        ref.height?.takeIf { it > 0 }?.let { h -> w.toFloat() / h }
    } ?: bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) }
    ?: (4f / 3f)

    // Copied into a local value because a delegated var can't be smart-cast after the null check.
    val b = bitmap
    if (b != null) {
        // The ratio is clamped to between 0.4 and 3, so a 4000x1000 picture (ratio 4) shows at 3:1
        // and is cropped to fill it.
        Image(
            bitmap = b,
            contentDescription = ref.name,
            modifier = modifier.aspectRatio(ratio.coerceIn(0.4f, 3f)),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The placeholder uses the same clamped ratio, so the layout keeps its size when the image
        // arrives.
        Box(
            modifier = modifier
                .aspectRatio(ratio.coerceIn(0.4f, 3f))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // failed is set only by the effect, so the placeholder shows the spinner until the
            // load either succeeds or fails.
            if (failed) {
                AppText(
                    "Картинка не загрузилась",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * One picture of a note, full screen. The file is opened once per blob; if it can't be opened
 * the viewer closes itself.
 */
@Composable
fun PictureViewer(
    client: HappierClient, ref: PeopleFiles.Ref, root: File,
    caption: String?, noteTitle: String?, onClose: () -> Unit,
) {
    // Keyed on the blob, so a different picture starts with no file and shows nothing until its
    // own open finishes.
    var file by remember(ref.blob) { mutableStateOf<File?>(null) }
    LaunchedEffect(ref.blob) {
        // A failed open calls onClose and leaves file null, so nothing is drawn; the effect reruns
        // only when the blob changes.
        file = runCatching { NoteFiles.open(client, ref, root) }.getOrNull() ?: run { onClose(); null }
    }
    // Nothing is drawn until the file has been opened.
    val f = file ?: return
    // Shown inside the viewer; it tells the user about wheel zoom and Esc.
    val hint = "Колесо — приблизить · Esc — закрыть"
    // Wraps the opened local file with the ref's name and mime type, so the viewer knows how to
    // show it.
    val target = FileTarget.local(f, ref.name, mime = ref.mime)
    // A one-item list opened at index 0. A missing caption falls back to the ref's name, and a
    // blank note title gives no subtitle.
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

    // Example: with there and base both null, a new Note item is built with createdAt equal to
    // updatedAt, then mine writes the title, the text, or null when blank, and the added files
    // onto it.
    return if (there == null) {
        // With nothing there yet, a known base still takes the edits; otherwise the new note gets
        // one timestamp for both createdAt and updatedAt.
        mine(base ?: System.currentTimeMillis().let {
            // source is "app" and the folder comes from the caller, so a new note lands in the
            // folder it was started in.
            PlanItem(
                id = id, type = PlanType.Note, title = title,
                createdAt = it, updatedAt = it, source = "app", folder = folder,
            )
        })
    } else if (base == null) {
        // With no base there is nothing to diff against, so the typed values simply overwrite the
        // stored item.
        mine(there)
    } else {
        // Only base → mine counts as the local change; there carries what changed elsewhere since
        // base.
        PlanStore.merge(base, mine(base), there)
    }
}

/**
 * The one place the body text is read, so every comparison and save sees the draft the same way.
 */
private fun noteText(draft: NoteDraft): String = draft.text()

/** True when the page holds something the saved item doesn't: another title, another text, or a file it lacks. */
private fun noteDirty(title: String, draft: NoteDraft, base: PlanItem?, added: List<PeopleFiles.Ref>): Boolean =
    Notes.titleOf(title, noteText(draft)) != base?.title ||
        noteText(draft).ifBlank { null } != base?.text ||
        added.any { a -> base?.files?.none { it.blob == a.blob } != false }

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
    // A note with no derivable title is not built at all, so callers skip the save.
    val name = Notes.titleOf(title, noteText(draft)) ?: return null
    // latest.value is the newest item from outside, base is the last saved snapshot, and together
    // they pick typedOnto's branch.
    return typedOnto(latest.value, base.value, id, name, noteText(draft), added.value, folder)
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
    // Returning here leaves base and added untouched, so nothing is lost and a later save can
    // still send them.
    val name = Notes.titleOf(title.value, noteText(draft)) ?: return
    // A blank body is stored as null rather than as an empty text.
    val body = noteText(draft).ifBlank { null }
    // Captured before added is cleared below, so the merge and the base update use the same files.
    val sent = added.value
    // Captured before the base is overwritten below, so commitResult still sees the base as it was
    // before this save.
    val onto = base.value
    // Built from the typed values alone; it is stored only when neither the base nor the latest
    // item exists.
    val fresh = typedOnto(null, null, id, name, body.orEmpty(), sent, folder)
    // Files are merged with the newly added ones, one per blob.
    base.value = (onto ?: latest.value)?.let {
        // distinctBy keeps the first item per blob, so existing files win over added ones: [a, b]
        // plus [b, c] gives [a, b, c].
        it.copy(title = name, text = body, files = (it.files + sent).distinctBy { f -> f.blob })
    } ?: fresh
    // Cleared once captured in sent, so the next commit does not send the same files again.
    added.value = emptyList()
    // The lambda runs on whatever item is stored when the update applies. commitResult gets the
    // pre-save base, the typed values, the files sent and then, so a change made elsewhere in the
    // meantime is merged with the typed one rather than lost.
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
    // A finished page never saves again, and a clean page returns without touching base or sending
    // an update.
    if (finished || !isDirty(title, draft, base, added)) return
    // then is left at its default identity, so a plain save stores the merged note as is.
    commit(id, folder, actions, title, draft, base, added, latest)
}

/**
 * These helpers only get or set the value of the holder passed in; they add no logic of their own.
 */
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
    // One coroutine per picked source, so a failed or slow pick does not hold up the others.
    // Pictures are placed in the order their uploads finish.
    picked.forEach { pick ->
        scope.launch {
            // CancellationException is rethrown so that cancelling the scope ends the upload
            // instead of showing a notice.
            val spool = try {
                // Spooling the pick into the spooled directory is disk work, so it runs on the IO
                // dispatcher.
                withContext(Dispatchers.IO) { pickAttachment(pick, spooled) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // ErrorText.of turns the exception into a notice, with the given text as its
                // fallback.
                actions.notice(ErrorText.of(e, "Картинка не открылась"))
                return@launch
            }
            // Either a known image extension or an "image/" mime type is enough; a null mime type
            // only passes on the extension.
            if (MediaRefs.kind(spool.name) != FileKind.Image && spool.mimeType?.startsWith("image/") != true) {
                // A non-image ends here with a notice. Nothing is added to the draft or to added.
                actions.notice("В заметку встаёт только картинка — файл положите в папку")
                return@launch
            }
            // The token ties this upload to its spot in the draft. Success places the blob under
            // it, and failure drops it.
            val token = draft.startPicture(spool.name)
            try {
                // Uploads into the "account-notes" chat and returns the ref whose blob identifies
                // the picture from then on.
                val sealed = sealIntoChat(client, "account-notes", spool.file, spool.name, spool.mimeType)
                // Added before the picture is placed, so by the time the edit count changes and
                // autosave can run, the ref is already in the list that noteDirty and commit read.
                added.value = added.value + sealed
                draft.placePicture(token, sealed.blob)
                // Counts the placed picture as an edit to the note.
                edits.intValue++
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // A failed upload drops its pending spot from the draft, then the notice explains
                // why.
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

/** Turns [it] into a task placed at [at], in the time zone [zone]. */
private fun taskAt(at: String?, zone: ZoneId, it: PlanItem): PlanItem {
    // Notes.toTask takes the zone as its id string, such as "Europe/Paris".
    return Notes.toTask(it, at = at, zone = zone.id)
}

/**
 * Commits the note as a task, on [day] when one was picked, marks the page finished and
 * reports the note together with the task made from it.
 */
private fun saveNote(
    actions: NoteActions,
    zone: ZoneId,
    title: androidx.compose.runtime.MutableState<String>,
    draft: NoteDraft,
    id: String,
    folder: String,
    latest: State<PlanItem?>,
    base: MutableState<PlanItem?>,
    added: MutableState<List<PeopleFiles.Ref>>,
    finished: MutableState<Boolean>,
    day: LocalDate?,
) {
    // When current yields no item, nothing is committed, marked finished or reported. It must be
    // read before commit runs, since the report needs the pre-commit state.
    val item = current(title, draft, id, folder, latest, base, added) ?: return
    // With no day picked, at stays null and the task gets no placement. The commit and the
    // reported task share this one value, so they agree.
    val at = day?.let { PlanWhen.write(it, null, zone) }
    // then converts the merged note into a task placed at the picked day. commit stores that
    // converted item, while base holds the typed note.
    commit(id, folder, actions, title, draft, base, added, latest) { taskAt(at, zone, it) }
    // Set only after commit, so the early return above leaves the page unfinished.
    setFinished(finished, true)
    // Report the note as it was before the commit, along with its task form.
    actions.madeTask(item, Notes.toTask(item, at = at, zone = zone.id))
}

/** A folder icon followed by the folder's name. */
@Composable
private fun folderChipContent(name: String) {
    // Horizontal padding makes room inside the pill, and centered children keep the 14 dp icon
    // level with the text.
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description keeps the icon out of accessibility output; the name beside it
        // carries the meaning.
        Icon(
            Icons.Outlined.Folder,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        // The 5 dp start padding is the only gap between icon and name.
        AppText(
            text = name,
            modifier = Modifier.padding(start = 5.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Types the form onto [there] against [from] and passes the result to [then]. */
private fun commitOnto(
    from: PlanItem,
    id: String,
    title: String,
    text: String,
    added: List<PeopleFiles.Ref>,
    folder: String,
    then: (PlanItem) -> PlanItem,
    there: PlanItem,
) = then(typedOnto(there, from, id, title, text, added, folder))

/** Hands back [it] unchanged. */
private fun keepItem(it: PlanItem) = it

