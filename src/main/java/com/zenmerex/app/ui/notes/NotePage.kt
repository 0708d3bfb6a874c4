/*
 * Edits one note's title and markdown body and writes changes through NoteActions.update, both
 * after a short pause in editing and when the page leaves composition. Toolbar actions, typing,
 * picture uploads and checkbox taps all bump the edits counter, which restarts the debounced
 * autosave effect. The page keeps a local base copy of the note. commit() moves base forward at
 * once, and typedOnto lays the page's words onto whatever the store holds, doing a three-way
 * PlanStore.merge when a base exists. The menu actions commit first and then report to
 * NoteActions. Delete and convert-to-task also set finished, so any later keep() does nothing.
 * NotePicture and PictureViewer open picture files with NoteFiles.open.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.chat.AttachmentSource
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
import com.zenmerex.app.ui.people.rememberPeoplePicker
import com.zenmerex.app.ui.people.sealIntoChat
import com.zenmerex.app.ui.chat.MdFormat
import com.zenmerex.app.ui.files.FileViewer
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Edit

/**
 * Debounce window in milliseconds. Autosave writes this long after the latest title or body
 * change.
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
    // The note as last written or adopted. dirty() compares the page against it, and commit() uses
    // it as the common ancestor for the merge, so it has to move forward on every write.
    var base by remember { mutableStateOf(item) }
    // rememberSaveable keeps the title across configuration changes. draft, base and added use
    // plain remember.
    var title by rememberSaveable { mutableStateOf(item?.title ?: "") }
    // The body starts from the item's text. Later store changes reach it only through reset in the
    // adopt effect below.
    val draft = remember { NoteDraft(item?.text.orEmpty()) }
    // Bumped on every edit so the autosave effect restarts.
    var edits by remember { mutableIntStateOf(0) }
    // Pictures added on this page, not yet saved.
    var added by remember { mutableStateOf<List<PeopleFiles.Ref>>(emptyList()) }
    // A fresh or empty note opens editable; a written one opens to read.
    var editing by rememberSaveable { mutableStateOf(item?.text.isNullOrBlank()) }
    // Set after delete or convert-to-task so that keep(), including the call on dispose, no longer
    // writes the page's words.
    var finished by remember { mutableStateOf(false) }
    // current() and commit() read the newest item passed in through this, even from lambdas
    // captured in an earlier composition.
    val latest by rememberUpdatedState(item)
    val scope = rememberCoroutineScope()

    /** True when the page's title, text or pictures differ from [base]. */
    fun dirty(): Boolean {
        val text = draft.text()
        // Blank text is treated as null, so an empty body matches a stored null. With no base,
        // base?.files?.none is null and null != false is true, so any added picture alone makes
        // the page dirty.
        return Notes.titleOf(title, text) != base?.title || text.ifBlank { null } != base?.text ||
            added.any { a -> base?.files?.none { it.blob == a.blob } != false }
    }

    // Adopt the stored note when it changes underneath, but never while there
    // are unsaved edits on the page.
    LaunchedEffect(item) {
        // dirty() is checked first so an incoming store change never replaces typing that has not
        // been saved.
        if (item != null && !dirty()) {
            // The comparison uses the derived title. If the field is empty and the stored title
            // equals what titleOf derives from the text, the field stays empty.
            if (item.title != Notes.titleOf(title, draft.text())) title = item.title
            // The draft is only reset when the stored text actually differs.
            if ((item.text ?: "") != draft.text()) draft.reset(item.text ?: "")
            base = item
        }
    }

    /** The note as the page shows it now, or null if there is nothing to save. */
    fun current(): PlanItem? {
        val text = draft.text()
        // A null title means there is nothing worth saving. That also hides the pin button and the
        // menu in the bar.
        val t = Notes.titleOf(title, text) ?: return null
        return typedOnto(latest, base, id, t, text.ifBlank { null }, added, folder)
    }

    /** Write the page's words and pictures (and any extra change) to the store — never a
     *  row without a title. */
    fun commit(then: (PlanItem) -> PlanItem = { it }) {
        val text = draft.text()
        // then lets a caller apply pin, archive or to-task on top of the merged item inside the
        // same store update.
        val t = Notes.titleOf(title, text) ?: return  // nothing to save
        val body = text.ifBlank { null }
        val sent = added
        // base follows the write at once; the store update merges over the
        // previous base.
        val from = base
        // Example: base files [a] and sent [a, b] give base files [a, b]. With neither base nor
        // latest, a new item is built from scratch.
        base = (from ?: latest)?.let { it.copy(title = t, text = body, files = (it.files + sent).distinctBy { f -> f.blob }) }
            ?: typedOnto(null, null, id, t, body, sent, folder)
        // The sent pictures now live in base, so dirty() stops counting them.
        added = emptyList()
        // The store hands in its current item. Merging against from, the base before this write,
        // keeps changes made elsewhere since then.
        actions.update(id) { there ->
            then(typedOnto(there, from, id, t, body, sent, folder))
        }
    }

    /** Keep on leaving or pausing — a no-op once finished or with nothing unsaved. */
    fun keep() {
        if (finished || !dirty()) return
        commit()
    }

    // Debounced autosave; leaving the page also goes through keep().
    LaunchedEffect(title, edits) {
        // Each edit restarts this effect and cancels the pending delay, so the write happens
        // KEEP_AFTER_MS after the last change.
        if (!dirty()) return@LaunchedEffect
        delay(KEEP_AFTER_MS)
        // keep() checks finished and dirty() again, because a pin or menu commit may have saved
        // everything during the delay.
        keep()
    }
    // The dispose handler is registered once with key Unit. Going through this state makes it call
    // the keep() from the latest composition rather than the first.
    val keepNow by rememberUpdatedState(::keep)
    DisposableEffect(Unit) { onDispose { keepNow() } }

    // Each uploaded picture is appended to added and bumps edits, so dirty() sees it and autosave
    // runs.
    val picker: PeoplePicker = rememberPeoplePicker { picked, spool ->
        putPictures(scope, client, draft, picked, spool, actions) { ref -> added = added + ref; edits++ }
    }
    var menuOpen by remember { mutableStateOf(false) }
    var toTaskOpen by remember { mutableStateOf(false) }
    var pictureSheet by remember { mutableStateOf(false) }
    var fullScreen by remember { mutableStateOf<PeopleFiles.Ref?>(null) }
    // The arguments are positional: heading, bold, bullet list, checklist, then the picture sheet.
    // Each format change edits the draft and bumps edits.
    val tools = NoteTools(
        { draft.change(MarkdownInput::cycleHeading); edits++ },
        { draft.change { MarkdownInput.toggleWord(it, MdFormat.Bold) }; edits++ },
        { draft.change { MarkdownInput.toggleLinePrefix(it, "- ") }; edits++ },
        { draft.change { MarkdownInput.toggleLinePrefix(it, "- [ ] ") }; edits++ },
        { pictureSheet = true },
    )
    // The stored item's files plus the ones added here, with duplicate blobs removed. This list is
    // used to resolve picture URLs in the markdown.
    val pictures = ((item?.files ?: emptyList()) + added).distinctBy { it.blob }
    // Every picture is drawn through NotePicture, with picker.opened as its root argument.
    val picture: @Composable (PeopleFiles.Ref, Modifier) -> Unit = { ref, m -> NotePicture(client, ref, picker.opened, m) }

    // Focus lands in the title only when neither a stored note nor a base
    // exists yet.
    val focus = remember { FocusRequester() }
    // Focus is only requested for a brand-new draft. runCatching keeps a failed focus request from
    // breaking the page.
    if (item == null && base == null) {
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }

    Column(modifier
        .background(MaterialTheme.colorScheme.background)
        .statusBarsPadding()
        .imePadding()   // the keyboard cannot cover the typing
    ) {
        PageBar(if (onBack != null) "" else null, onBack, flat = true) {
            current()?.let { note ->
                val pinned = note.pinned
                // The pin flag comes from current() and is flipped inside commit's then, so the
                // stored note ends up with the opposite of what is shown.
                IconButton(onClick = {
                    commit { it.copy(pinned = !pinned) }
                }) {
                    Icon(Icons.Outlined.PushPin,
                        contentDescription = if (pinned) "Открепить" else "Закрепить сверху",
                        tint = if (pinned) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) { moreActionsIcon() }
                    DropdownMenu(menuOpen, { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("Переместить") },
                            onClick = {
                                menuOpen = false
                                val note = current()
                                commit()
                                note?.let(actions.move)
                            },
                            leadingIcon = { Icon(Icons.Outlined.Folder, contentDescription = null) })
                        DropdownMenuItem(
                            text = markAsTaskText,
                            onClick = { menuOpen = false; toTaskOpen = true },
                            leadingIcon = taskAltIcon)
                        DropdownMenuItem(
                            text = deleteText,
                            onClick = {
                                menuOpen = false
                                current()?.let { note ->
                                    commit { it.copy(archived = true) }
                                    finished = true
                                    actions.removed(note)
                                }
                            },
                            leadingIcon = deleteIcon)
                    }
                }
            }
            // Leaving edit mode saves at once instead of waiting for the debounce.
            IconButton(onClick = { if (editing) keep(); editing = !editing }) {
                Icon(if (editing) Icons.Outlined.Check else Icons.Outlined.Edit,
                    contentDescription = if (editing) "Готово" else "Править")
            }
        }
        if (editing) NoteToolCard(
            tools, draft.marks(),
            Modifier.padding(horizontal = 16.dp).padding(bottom = 6.dp).widthIn(max = 760.dp),
        )
        // Scrollable content, centered and capped in width.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(horizontal = 6.dp)
            ) {
                val titleStyle = largeTitleStyle().copy(fontSize = 28.sp, lineHeight = 34.sp)
                PlainField(
                    value = title, onValueChange = { title = it },
                    placeholder = "Заголовок", textStyle = titleStyle,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        .focusRequester(focus))
                (item ?: base)?.let { shown ->
                    // The byline is followed by a chip that opens the note's folder.
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        PlanByline(shown, today, modifier = Modifier.weight(1f, fill = false))
                        Notes.folderOf(shown, folders)?.let { f ->
                            FolderChip(f.title) { actions.openFolder(f.id) }
                        }
                    }
                }
                if (editing) {
                    NoteEditor(
                        draft,
                        picture = { url, m ->
                            val ref = NoteMarkdown.blobOf(url)?.let { b -> pictures.firstOrNull { it.blob == b } }
                            if (ref != null) picture(ref, m)
                        },
                        onChange = { edits++ },
                        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                        onPaste = { picker.pasteFromClipboard(actions.notice) },
                    )
                } else {
                    NoteMarkdownView(
                        draft.text(), pictures, picture,
                        // A checkbox ticked while reading is saved at once.
                        onToggle = { at -> draft.reset(NoteMarkdown.toggleTask(draft.text(), at)); edits++ },
                        onOpenNote = actions.openNote,
                        onOpenPicture = { fullScreen = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                    )
                }
            }
        }
    }

    // The sheet only starts picking. The picked files come back through the picker callback above.
    if (pictureSheet) PictureSourceSheet(
        hasCamera = picker.hasCamera,
        onDismiss = { pictureSheet = false },
        onGallery = { picker.pickPhotos() },
        onCamera = { picker.takePhoto() },
        onFile = { picker.pickFiles() },
    )
    // The full-screen picture, captioned from the note's markdown.
    fullScreen?.let { ref ->
        PictureViewer(client, ref, picker.opened, NoteMarkdown.captionOf(draft.text(), ref.blob)) { fullScreen = null }
    }

    if (toTaskOpen) {
        // The same zone is used both to write the date and as the zone id stored on the task.
        val zone = ZoneId.systemDefault()
        DayChoiceSheet("Сделать делом", today, noDate = "Без даты",
            onDismiss = { toTaskOpen = false },
            onPick = { day ->
                current()?.let { note ->
                    val date = day?.let { PlanWhen.write(it, null, zone) }
                    commit {
                        Notes.toTask(it, date, zone.id)
                    }
                    // finished is set after the commit so the dispose-time keep() does not write
                    // the note again. madeTask gets the page's note and a separately converted
                    // copy, not the store's merged result.
                    finished = true
                    actions.madeTask(note, Notes.toTask(note, date, zone.id))
                }
            })
    }
}

/** A compact, tinted, tappable folder chip. */
@Composable
private fun FolderChip(name: String, onClick: () -> Unit) {
    val tint = MaterialTheme.colorScheme.primary
    // The radius of 50 percent makes a pill. The fill is the primary color at 14% alpha, and the
    // content uses full primary.
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = tint.copy(alpha = .14f), contentColor = tint,
        modifier = Modifier.padding(start = 8.dp)) {
        folderChipContent(name)
    }
}

/** A folder icon followed by the folder's name. */
@Composable
private fun folderChipContent(name: String) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Folder,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        AppText(
            text = name,
            modifier = Modifier.padding(start = 5.dp),
            weight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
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
    val blob = ref.blob
    // Keyed on blob, so a different picture starts over with no bitmap and no failure.
    var bitmap by remember(blob) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(blob) { mutableStateOf(false) }

    LaunchedEffect(blob) {
        // The file is opened first, then decoded on the IO dispatcher. An exception from either
        // step marks the picture as failed.
        try {
            val file = NoteFiles.open(client, ref, root)
            bitmap = withContext(Dispatchers.IO) { decodeNotePicture(file) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the load instead of
            // showing the error text.
            throw e
        } catch (_: Exception) {
            // A decode that gives nothing counts as a failure too.
            failed = true
        }
    }

    // The stored size wins when both sides are positive. Otherwise the decoded bitmap's size is
    // used, then 4:3. Example: 1200×800 gives 1.5. Clamping the height to at least 1 avoids
    // dividing by zero.
    val ratio = ref.width?.takeIf { it > 0 }?.let { w ->
        ref.height?.takeIf { it > 0 }?.let { h -> w.toFloat() / h }
    } ?: bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) }
    ?: (4f / 3f)

    val b = bitmap
    if (b != null) {
        // The ratio is clamped to 0.4–3, and the placeholder below uses the same clamp, so the box
        // keeps its size when the bitmap arrives.
        Image(
            bitmap = b,
            contentDescription = ref.name,
            modifier = modifier.aspectRatio(ratio.coerceIn(0.4f, 3f)),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = modifier
                .aspectRatio(ratio.coerceIn(0.4f, 3f))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the error text after a failure, otherwise a spinner while loading.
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
    caption: String?, onClose: () -> Unit,
) {
    var file by remember(ref.blob) { mutableStateOf<File?>(null) }
    LaunchedEffect(ref.blob) {
        // An exception or a null file closes the viewer, and file stays null.
        file = runCatching { NoteFiles.open(client, ref, root) }.getOrNull() ?: run { onClose(); null }
    }
    // Nothing is drawn until the file has been opened.
    val f = file ?: return
    FileViewer(FileTarget.local(f, ref.name, note = caption, mimeType = ref.mime), onClose)
}

/**
 * Uploads each picked picture in its own coroutine and places it into the note.
 *
 * Only images are accepted; other files get a notice instead.
 */
private fun putPictures(
    scope: CoroutineScope,
    client: HappierClient,
    draft: NoteDraft,
    picked: List<AttachmentSource>,
    spooled: File,
    actions: NoteActions,
    placed: (PeopleFiles.Ref) -> Unit,
) {
    // Each pick gets its own coroutine in the page's scope, so uploads run side by side and are
    // cancelled with the page.
    picked.forEach { pick ->
        scope.launch {
            val spool = try {
                // Copying a pick to the spool runs on IO. A failure shows a notice and skips that
                // pick.
                withContext(Dispatchers.IO) { pickAttachmentDraft(pick, spooled) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                actions.notice(ErrorText.of(e, "Картинка не открылась"))
                return@launch
            }
            // Either test is enough. A name that MediaRefs does not see as an image still passes
            // when its MIME type starts with image/.
            if (MediaRefs.kind(spool.name) != FileKind.Image && spool.mimeType?.startsWith("image/") != true) {
                actions.notice("В заметку встаёт только картинка — файл положите в папку")
                return@launch
            }
            // The token is taken before the upload so this picture can be placed or dropped later,
            // even if other uploads finish first.
            val token = draft.startPicture(spool.name)
            try {
                val sealed = sealIntoChat(client, "account-notes", spool.file, spool.name, spool.mimeType)
                draft.placePicture(token, sealed.blob)
                placed(sealed)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                draft.dropComing(token)
                actions.notice(ErrorText.of(e, "Картинка не загрузилась"))
            } finally {
                // Runs whether the upload succeeds, fails or is cancelled.
                pick.release()
            }
        }
    }
}

/**
 * The typed note laid onto the item as it stands now: a brand-new item when there is none yet,
 * the typed edits straight onto [there] without a [base], else a three-way merge of base → mine
 * against there (see [PlanStore.merge]).
 */
private fun typedOnto(
    there: PlanItem?, base: PlanItem?, id: String, title: String, text: String?,
    added: List<PeopleFiles.Ref>, folder: String?,
): PlanItem {
    // distinctBy keeps the first entry per blob, so a file the item already holds wins over the
    // same blob in added.
    fun mine(from: PlanItem): PlanItem =
        from.copy(title = title, text = text, files = (from.files + added).distinctBy { it.blob })

    // With no stored item, the base is used, or else a new Note created now with createdAt equal
    // to updatedAt, by "app" and the given folder. The typed title, text and files are then laid
    // on top.
    return if (there == null) {
        mine(base ?: System.currentTimeMillis().let {
            PlanItem(
                id, PlanType.Note, title,
                createdAt = it, updatedAt = it, by = "app", folder = folder,
            )
        })
    } else if (base == null) {
        // Without a base there is nothing to merge from, so the typed fields overwrite the stored
        // ones, and the stored files are kept ahead of the added ones.
        mine(there)
    } else {
        // The common ancestor is base, mine is the page's edits on it, and there is the store's
        // current item.
        PlanStore.merge(base, mine(base), there)
    }
}
