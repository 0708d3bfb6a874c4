/*
 * Edits one stored note. NotePage takes its first title, text and finished flag from the notes
 * pane flow, then keeps the typed title, the draft text and newly uploaded pictures in local
 * state. Each commit lays those values over the freshest stored copy with typedOnto, applies an
 * optional transform, and passes the result to NoteActions.save. Leaving the page calls keep,
 * which commits unless the note was finished. Tapping a picture tile opens PictureViewer, a
 * full-screen dialog. It uses a saved local copy of the file or fetches one, and zooms by pinch,
 * tap and double tap.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.chat.MdFormat
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.people.PeoplePicker
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import java.io.File
import zenmerex.shared.generated.resources.Res
import zenmerex.shared.generated.resources.note_picture_label
import zenmerex.shared.generated.resources.note_picture_failed
import zenmerex.shared.generated.resources.note_move
import zenmerex.shared.generated.resources.note_to_task
import zenmerex.shared.generated.resources.note_share
import zenmerex.shared.generated.resources.note_finish

/**
 * Wraps content in an 84 dp box clipped to the theme's small shape and filled with Pill; the size,
 * clip and background are appended after the caller's modifier.
 */
@Composable
private fun NotePictureSize(
    modifier: Modifier,
    content: @Composable BoxScope.() -> Unit,
) = Box(
    modifier = modifier.size(84.dp).clip(MaterialTheme.shapes.small).background(Pill),
    content = content,
)

/** Full-screen zoomable viewer for one note picture. */
@Composable
private fun PictureViewer(
    picture: PeopleFiles.Ref,
    root: File?,
    client: HappierClient,
    onDismiss: () -> Unit,
) {
    // Read here, in composition, because stringResource is composable and cannot be called inside
    // the semantics lambda below.
    val label = stringResource(Res.string.note_picture_label)

    // Fit (not fill): the whole picture shows at first. Tap zooms in, pinch refines; double
    // tap returns to fit.
    var scale by remember { mutableFloatStateOf(1f) }
    // Unspecified means no zoom point has been chosen; it is set back to this whenever the view
    // returns to fit.
    var focus by remember { mutableStateOf(Offset.Unspecified) }
    // The measured box size keys both pointerInput blocks, so the gesture handlers restart on
    // resize; focusOrigin also reads it.
    var size by remember { mutableStateOf(IntSize.Zero) }

    // Keyed on the blob, so opening another picture resets the failure flag and the loaded file.
    val failed = remember(picture.blob) { mutableStateOf(false) }
    var file by remember(picture.blob) { mutableStateOf<File?>(null) }
    // A locally saved copy is looked up synchronously for this blob; when one exists, no fetch is
    // launched at all.
    val immediate = remember(picture.blob) { FileAvatar.vaultSavedFile(root, picture) }
    if (immediate != null) {
        // Later recompositions write an equal File again, and an equal value does not trigger
        // another recomposition.
        file = immediate
    } else {
        LaunchedEffect(picture.blob, root) {
            // runCatching turns any thrown error into null, and null flips failed, so the failure
            // text replaces the spinner.
            file = runCatching { FileAvatar.vaultFetchFile(client, picture, root) }.getOrNull()
            if (file == null) failed.value = true
        }
    }

    // Without usePlatformDefaultWidth = false, the dialog would be held to the platform's default
    // width instead of filling the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .semantics { contentDescription = label }
                    .onSizeChanged { size = it }
                    .pointerInput(size) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets a gesture start even when the tap
                            // detector has already consumed the down. The loop then reads events
                            // until every finger is up.
                            awaitFirstDown(requireUnconsumed = false)
                            do {
                                val event = awaitPointerEvent()
                                // Only events with two or more fingers down are consumed, so a
                                // pinch cancels the tap detector below while a one-finger tap that
                                // moves a little still reaches it.
                                if (event.changes.count { it.pressed } > 1) event.changes.forEach { it.consume() }
                                // The zoom is the ratio of finger spread between events, and it is
                                // 1 with one finger. Example: fingers moving from 100 px apart to
                                // 150 px give 1.5, taking a scale of 2 to 3.
                                val zoom = event.calculateZoom()
                                // The centroid moves the zoom point only while the spread actually
                                // changes, so a resting second finger leaves it where it was.
                                if (zoom != 1f) focus = event.calculateCentroid(useCurrent = true)
                                scale *= zoom
                            } while (event.changes.any { it.pressed })
                            // Fit (1.0) is the floor.
                            if (scale < 1f) {
                                // Example: a pinch ending at 0.6 snaps back to 1, and the zoom
                                // point is cleared so focusOrigin gets no stale point.
                                scale = 1f
                                focus = Offset.Unspecified
                            }
                        }
                    }
                    .pointerInput(size) {
                        // This second handler sees the consumption done above, so a two-finger
                        // pinch cancels any pending tap or double tap.
                        detectTapGestures(
                            // Tap zooms in around your finger and never returns to fit; a second
                            // tap goes no further (pinch out to zoom back).
                            onTap = { position ->
                                if (scale <= 1f) {
                                    focus = position
                                    scale = 2f
                                }
                            },
                            onDoubleTap = {
                                scale = 1f
                                focus = Offset.Unspecified
                            },
                        )
                    },
            contentAlignment = Alignment.Center,
        ) {
            // A local val lets the delegated file state be smart-cast to non-null for the image
            // model.
            val chosen = file
            when {
                chosen != null -> {
                    // Scale and origin are read inside graphicsLayer blocks, so pinch changes
                    // update the layer rather than recomposing the image. ContentScale.Fit keeps
                    // the whole picture visible at scale 1.
                    AsyncImage(
                        model = chosen,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier =
                            Modifier.fillMaxSize()
                                .graphicsLayer { transformOrigin = focusOrigin(focus, size) }
                                .graphicsLayer {
                                    scaleX = scale
                                    scaleY = scale
                                },
                    )
                }
                // Set only after the fetch returns null; until then the spinner shows.
                failed.value ->
                    Text(stringResource(Res.string.note_picture_failed), color = OnDarkMuted)
                else -> Spinner(Modifier.size(20.dp))
            }
        }
    }
}

/** Lays the typed title and text, and the pictures added on this page, onto a stored note. */
private fun typedOnto(
    title: String,
    text: String,
    added: List<PeopleFiles.Ref>,
    base: PlanItem,
): PlanItem {
    // Replaces title and text, and appends the added pictures. distinctBy keeps the first entry
    // per blob, so the stored copy's entry wins. Example: stored [a, b] plus added [b, c] gives
    // [a, b, c].
    fun mine(from: PlanItem): PlanItem =
        from.copy(
            title = title,
            text = text,
            // de-dup: a picture may already be on the stored copy
            files = (from.files + added).distinctBy { it.blob },
        )
    return mine(base)
}

@Composable
private fun NotePage(
    id: String,
    folder: String,
    actions: NoteActions,
) {
    // Its notes.panes flow is the source of stored notes read as latest below.
    val nucleus = LocalNucleus.current
    val client = LocalHappierClient.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // One picker per note id; its opened folder is the root used to find saved picture files.
    val picker = remember(id) { PeoplePicker() }

    // Holds a TextFieldValue, so the markdown toolbar buttons can act on the current selection as
    // well as the text.
    val draft = remember(id) { NoteDraft() }
    var title by remember(id) { mutableStateOf("") }
    // Null until seeding has run. It then holds the note as seeded or last saved, and stands in
    // when the note is missing from latest.
    var base by remember(id) { mutableStateOf<PlanItem?>(null) }
    // Pictures uploaded since the last commit; commit clears the list because they are then part
    // of base.files.
    var added by remember(id) { mutableStateOf(emptyList<PeopleFiles.Ref>()) }
    // Bumped on each title, text or picture change.
    var edits by remember(id) { mutableIntStateOf(0) }
    val latest by nucleus.notes.panes.collectAsState()
    var menu by remember(id) { mutableStateOf(false) }
    var toTask by remember(id) { mutableStateOf(false) }
    var finished by remember(id) { mutableStateOf(false) }
    // Turned on when the text field gains focus; it shows the check button and stays on until that
    // button is pressed.
    var editing by remember(id) { mutableStateOf(false) }
    // The picture shown in the viewer; null means the viewer is closed.
    var viewing by remember { mutableStateOf<PeopleFiles.Ref?>(null) }

    // Seeds the page once from the stored note.
    LaunchedEffect(id, latest) {
        // Once seeded, later emissions of latest never overwrite what the user has typed.
        if (base != null) return@LaunchedEffect
        // While the note is not yet in the list, seeding waits for the next emission, because the
        // effect is keyed on latest.
        val item = latest?.find { it.id == id } ?: return@LaunchedEffect
        base = item
        title = item.title
        finished = item.finished
        draft.value = TextFieldValue(item.text)
    }

    // The note as typed now, on top of the freshest stored copy.
    fun current(): PlanItem? {
        // Prefers the stored copy in latest so concurrent changes such as pinning are kept, then
        // falls back to base. Null when neither exists, and callers then do nothing.
        val from = latest?.find { it.id == id } ?: base ?: return null
        return typedOnto(title, draft.value.text, added, from)
    }

    fun commit(transform: ((PlanItem) -> PlanItem)? = null) {
        val item = current() ?: return
        // The transform runs after the typed values are merged, so flags such as pinned or
        // finished land on top of the typed note.
        val saved = transform?.invoke(item) ?: item
        // Saving into base keeps committed pictures visible in the tile row after added is
        // cleared.
        base = saved
        added = emptyList()
        actions.save(folder, saved)
    }

    // A finished note is already stored; nothing is left to keep.
    fun keep() {
        // After finishing, keep does not commit again, so leaving the page adds no further save.
        if (finished) return
        commit()
    }

    fun putPictures(sources: List<File>, spool: File) {
        scope.launch {
            // The upload runs in the page scope; the refs join added only when it returns.
            val refs = actions.upload(client, sources, spool)
            added = added + refs
            edits++
        }
    }

    // Leaving the page keeps what was typed.
    val keepNow by rememberUpdatedState<() -> Unit>({ keep() })
    DisposableEffect(id) {
        // Runs when the id changes or the page leaves composition, so typed text is saved without
        // an explicit button.
        onDispose { keepNow() }
    }

    // Read from the freshest stored copy, else base; false when neither is available.
    val pinned = (latest?.find { it.id == id } ?: base)?.pinned == true

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextField(
                value = title,
                onValueChange = {
                    title = it
                    edits++
                },
                modifier = Modifier.weight(1f),
            )
            // Flips the pin state seen at this composition, and also saves the typed title, text
            // and pictures in the same commit.
            IconButton(onClick = { commit { it.copy(pinned = !pinned) } }) {
                Icon(Icons.Filled.PushPin, contentDescription = null)
            }
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The typed note is captured, then saved, and only then handed to move, so the
                    // move acts on what was just stored.
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.note_move)) },
                        onClick = {
                            menu = false
                            val item = current()
                            commit()
                            if (item != null) {
                                actions.move(item)
                            }
                        },
                        leadingIcon = { Icon(Icons.Filled.DriveFileMove, contentDescription = null) },
                    )
                    // Only closes the menu and sets toTask; nothing is saved at this step.
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.note_to_task)) },
                        onClick = {
                            menu = false
                            toTask = true
                        },
                        leadingIcon = { Icon(Icons.Filled.TaskAlt, contentDescription = null) },
                    )
                    // Shares the note as typed right now without saving it first.
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.note_share)) },
                        onClick = {
                            menu = false
                            val item = current()
                            if (item != null) {
                                actions.share(item)
                            }
                        },
                        leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) },
                    )
                    // If there is no note, the menu just closes. The finished flag is set after
                    // the commit so the later keep on dispose skips its save.
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.note_finish)) },
                        onClick = {
                            menu = false
                            // The stored copy is marked finished before the note leaves the list.
                            val before = current() ?: return@DropdownMenuItem
                            commit { it.copy(finished = true) }
                            finished = true
                            actions.removed(before)
                        },
                        leadingIcon = { Icon(Icons.Filled.Done, contentDescription = null) },
                    )
                }
            }
            if (editing) {
                // keep saves unless the note is finished. Focus is then cleared and the keyboard
                // hidden; the keyboard controller may be null, hence the safe call.
                IconButton(
                    onClick = {
                        keep()
                        editing = false
                        focusManager.clearFocus()
                        keyboard?.hide()
                    },
                ) {
                    Icon(Icons.Filled.Check, contentDescription = null)
                }
            }
        }
        Row {
            // draft.edit passes the current value, selection included, through the markdown
            // helper; here it toggles bold on the word.
            IconButton(onClick = { draft.edit { MarkdownInput.toggleWord(it, MdFormat.Bold) } }) {
                Icon(Icons.Filled.FormatBold, contentDescription = null)
            }
            // Toggles a "- " bullet prefix on the affected lines.
            IconButton(onClick = { draft.edit { MarkdownInput.toggleLinePrefix(it, "- ") } }) {
                Icon(Icons.Filled.FormatListBulleted, contentDescription = null)
            }
            // Toggles a "- [ ] " task-box prefix on the affected lines.
            IconButton(onClick = { draft.edit { MarkdownInput.toggleLinePrefix(it, "- [ ] ") } }) {
                Icon(Icons.Filled.CheckBox, contentDescription = null)
            }
        }
        // The weight makes the text field take the column height left over after the title row,
        // the toolbar and the picture row.
        TextField(
            value = draft.value,
            onValueChange = {
                draft.value = it
                edits++
            },
            modifier =
                Modifier.fillMaxWidth()
                    .weight(1f)
                    .onFocusChanged { if (it.isFocused) editing = true },
        )
        NotePictureRow(
            pictures = (base?.files.orEmpty() + added).distinctBy { it.blob },
            picture = { ref, m -> NotePicture(client, ref, picker.opened, m) },
            onOpen = { viewing = it },
            onPick = { sources, spool -> putPictures(sources, spool) },
        )
    }

    // The viewer stays open while a picture is chosen; dismissing it clears the choice.
    viewing?.let {
        PictureViewer(picture = it, root = picker.opened, client = client, onDismiss = { viewing = null })
    }
}
