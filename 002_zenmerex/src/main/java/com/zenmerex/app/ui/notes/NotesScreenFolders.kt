/*
 * Runs the notes screen: a list of notes, folders and files with search, and a detail pane that
 * opens a note in the editor or an image file in a viewer. NotesScreenContent owns the screen
 * state and collects the items, the load flag and the pending count from client.plans. From these
 * it derives folders and the filtered shelf, then passes the state holders to the list and detail
 * panes, which sit side by side when wide and take turns with an animation when narrow. Picked or
 * dropped files are uploaded one coroutine each by putFiles. Moves, removals and renames are
 * queued through client.plans.updateSoon, and each offers an undo built from the item as it was
 * before.
 */
package com.zenmerex.app.ui.notes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.people.sealIntoChat
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Html
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.plans.PlanByline
import java.time.LocalDate
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.ui.plans.undoTo
import java.util.UUID
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.ConfirmRemoveSheet
import com.zenmerex.app.ui.people.rememberPeoplePicker
import com.zenmerex.app.ui.plans.ProvidePlanAuthors
import com.zenmerex.app.ui.settings.rememberSettingsPlatform
import java.time.ZoneId
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Search
import com.zenmerex.app.ui.people.PeoplePicker
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Search
import com.zenmerex.app.ui.GroupTitle
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.key
import com.zenmerex.app.ui.chat.FileDrop
import com.zenmerex.app.ui.chat.attachmentDrop
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import com.zenmerex.app.core.kv.SealedKvItems.Stored
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.ui.settings.SettingsPlatform
import androidx.compose.animation.AnimatedContent
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import com.zenmerex.app.ui.DropdownMenuItem
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.DropdownMenu
import androidx.compose.ui.graphics.lerp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ClearOfBars
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.ListDetail
import com.zenmerex.app.ui.LocalBarInsets
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PageList
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.Undo
import com.zenmerex.app.ui.UndoBar
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.depthTransition
import com.zenmerex.app.ui.twoColumns

/**
 * Draft ids carry this prefix. The pages strip it to get the id the item will be stored under.
 */
private const val NEW_PREFIX = "new:"

/**
 * Gives a typed name the old file's extension when the typed name has none.
 */
private fun String.withExtensionOf(old: String): String {
  // Takes the text after the last dot, and an empty string when there is no dot. "scan.tar.gz"
  // gives "gz", so "report" becomes "report.gz".
  val ext = old.substringAfterLast('.', missingDelimiterValue = "")
  // "report".withExtensionOf("a.md") gives "report.md"; "report.txt" and an old name without a dot
  // stay unchanged.
  return if (ext.isNotEmpty() && !contains('.')) "$this.$ext" else this
}

/**
 * Кладёт выбранные пользователем файлы в заметки. Markdown-текст ([Notes.isMarkdownName])
 * становится обычной заметкой; всё остальное запечатывается в чат «account-notes»
 * ([sealIntoChat]) и ложится карточкой-файлом. Каждый файл — свой корутин.
 */
private fun putFiles(
  client: HappierClient,
  scope: CoroutineScope,
  sources: List<AttachmentSource>,
  spool: File,
  folder: String?,
  putting: (String) -> Unit,
  put: (String) -> Unit,
  notice: (String?) -> Unit,
) {
  // Each source gets its own coroutine on the caller's scope. The loop returns at once, and the
  // uploads finish in any order.
  for (source in sources) scope.launch {
    // Черновик создаётся внутри try: сбой чтения уходит в notice, остальные файлы продолжают.
    val picked =
      try {
        // Copying the source into the spool directory is disk work, so it runs on IO.
        withContext(Dispatchers.IO) { source.pickDraft(spool) }
      } catch (e: CancellationException) {
        // Cancellation skips the notice and ends this source's coroutine quietly.
        throw e
      } catch (e: Exception) {
        // A file that could not be read is reported, and this coroutine ends before putting is
        // called.
        notice(ErrorText.of(e, "Файл не открылся"))
        return@launch
      }
    // This is called only once the draft exists, so a file that failed to open never gets putting.
    putting(picked.name)
    try {
      // Markdown до 800 000 байт читается как текст; текст длиннее 200 000 символов кладётся файлом.
      val text =
        if (Notes.isMarkdownName(picked.name) && picked.sizeBytes <= 800000L) {
          // Reading runs on IO. takeIf turns text over the limit into null, which sends the file
          // down the upload branch instead.
          withContext(Dispatchers.IO) { picked.readText() }
            .takeIf { it.length <= 200000 }
        } else null
      val item =
        if (text != null) {
          // ofMarkdownFile splits the file name and text into the note's title and body.
          val (title, body) = Notes.ofMarkdownFile(picked.name, text)
          // A blank body is stored as null.
          PlanItem.made(PlanType.Note, title, body.ifBlank { null }).copy(folder = folder)
        } else {
          // ownsFile = true is passed with the spooled file. The finally block deletes that file
          // either way.
          val ref: PeopleFiles.Ref = sealIntoChat(
              client, "account-notes", picked.file, picked.name, picked.mimeType, ownsFile = true)
          // A File entry is titled with the file name and carries the uploaded ref, in the same
          // folder as a markdown note would be.
          PlanItem.made(PlanType.File, picked.name).copy(folder = folder, ref = ref)
        }
      // Saved from inside the coroutine. A failure here is caught below and reported with the
      // file's name.
      client.plans.save(item)
    } catch (e: CancellationException) {
      // Cancellation is rethrown so a cancelled scope stops here instead of being reported through
      // notice as a failed file.
      throw e
    } catch (e: Exception) {
      // Лист принял много файлов разом: отвал одного не обрывает остальных.
      notice(ErrorText.of(e, "«${picked.name}» не положился"))
    } finally {
      // This runs on every path after putting, so each putting(name) is always matched by
      // put(name).
      put(picked.name)
      // The source is released on every path, success or failure, after put has been called.
      source.release()
      // The delete runs on every path; runCatching keeps a failed delete from throwing out of
      // finally and hiding the original outcome.
      runCatching { picked.file.delete() }
    }
  }
}

/**
 * One list row for an entry: a colored icon by file kind, the title on up to two lines, a byline
 * with date, type, size and location, and a pin on pinned entries. Selection tints the whole row.
 */
@Composable
private fun EntryRow(
    n: PlanItem,
    today: LocalDate,
    selected: Boolean,
    where: String?,
    onOpen: () -> Unit,
) {
    // Есть время = есть день → понятное «завтра в 9:00».
    val date = if (PlanWhen.parse(n.at) != null) PlanTime.words(n, today) else null
    // Null for a plain note. A file entry gets both its kind and its size from it.
    val file = n.file
    // The kind picks the icon and hue below. A kind with no case of its own falls to the grey
    // generic icon.
    val ext = file?.let { NoteFiles.kindOf(it) }
    // ext is null only when the entry has no file, so a plain note gets the sticky-note icon.
    // Kinds not listed here fall back to a grey generic file icon.
    val (icon, hue) = when (ext) {
        // A plain note gets the amber sticky-note icon.
        null -> Icons.AutoMirrored.Outlined.StickyNote2 to Hue.Amber
        // The red, blue and green cases cover PDF, HTML and image files.
        NoteFiles.Kind.Pdf -> Icons.Outlined.PictureAsPdf to Hue.Red
        NoteFiles.Kind.Html -> Icons.Outlined.Html to Hue.Blue
        NoteFiles.Kind.Image -> Icons.Outlined.Image to Hue.Green
        else -> Icons.AutoMirrored.Outlined.InsertDriveFile to Hue.Grey
    }
    // В подстроке файл добавляет тип и размер, а «где» стоит в конце.
    val extra = listOfNotNull(
        date,
        file?.let(NoteFiles::typeWord),
        file?.let { formatBytes(it.size) },
        where,
    ).joinToString(" · ").ifEmpty { null }
    // Background comes before clickable and padding, so the selection tint and the touch area
    // cover the full row. The 60dp minimum height also counts the padding, because heightIn comes
    // first.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .let { if (selected) it.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)) else it }
            .clickable(role = Role.Button, onClick = onOpen)
            .heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // The icon and hue picked above, drawn as a tile before the text.
        IconTile(icon, hue)
        // weight(1f) gives the text column the leftover width, keeping the pin at the right edge
        // and letting the title ellipsize.
        Column(
            modifier = Modifier.weight(1f).padding(start = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Two lines at most, cut with an ellipsis, so long titles don't stretch the 60 dp row
            // by much.
            AppText(
                n.title, style = MaterialTheme.typography.bodyLarge,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // extra is already joined as "date · type · size · where", skipping missing parts. It
            // is null rather than an empty string when every part is absent.
            PlanByline(n, today, modifier = Modifier.padding(top = 2.dp), extra = extra)
        }
        // The pin shows only for pinned entries, and its content description labels it for screen
        // readers.
        if (n.pinned) {
            // 18 dp and tinted primary, placed after the weighted column so it sits at the right
            // edge.
            Icon(
                Icons.Outlined.PushPin, contentDescription = "Закреплена",
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/** State of the notes screen shared by its handlers. */
private class NotesState(
    val stored: State<Map<String, SealedKvItems.Stored<PlanItem>>>,
    val loaded: State<Boolean>,
    val waiting: State<Int>,
    val query: MutableState<String?>,
    val folderId: MutableState<String?>,
    val openId: MutableState<String?>,
    val newIn: MutableState<String?>,
    val undo: MutableState<Undo?>,
    val notice: MutableState<String?>,
    val plus: MutableState<Boolean>,
    val folderMenu: MutableState<Boolean>,
    val naming: MutableState<Naming?>,
    val removing: MutableState<PlanItem?>,
    val moving: MutableState<PlanItem?>,
    val viewing: MutableState<PlanItem?>,
    val putting: MutableState<List<String>>,
)

/**
 * Only the open id is cleared. The folder, the query and newIn stay as they are.
 */
private fun NotesState.close() {
    openId.value = null
}

/**
 * newIn records the folder the draft is started in, so the editor creates the note there and not
 * in whatever folder is open when it is saved.
 */
private fun NotesState.newNote() {
    newIn.value = folderId.value
    // A fresh random id each time keeps a new note from reusing an earlier draft's id.
    openId.value = "new:${UUID.randomUUID()}"
}

/**
 * Image files go to the viewer; everything else, including other files, opens by id in the detail
 * pane.
 */
private fun NotesState.open(item: PlanItem) {
    // Image files open in the viewer instead of the editor.
    if (Notes.isFile(item)) {
        // Files with no file reference, and files of other kinds, fall through to the editor.
        val k = item.file?.let { NoteFiles.kindOf(it) }
        // A file without a file reference gets a null kind here and so opens in the editor.
        if (k == NoteFiles.Kind.Image) {
            viewing.value = item
            return
        }
    }
    // The stored id is used, not a "new:" one, so the editor loads the existing item.
    openId.value = item.id
}

private fun NotesState.moveTo(
    client: HappierClient,
    scope: kotlinx.coroutines.CoroutineScope,
    folders: Map<String, PlanItem>,
    item: PlanItem,
    to: String?,
) {
    // Cleared before the early return, so the sheet closes even when the move does nothing.
    moving.value = null
    // Moving into the current folder does nothing and offers no undo.
    if (item.folder == to) return
    // Queued on the given scope. moveToItemUpdate is applied to the item as stored when the update
    // runs.
    client.plans.updateSoon(item.id, scope) { it.moveToItemUpdate(to) }
    // A null target is the top level, labelled as the root notes list.
    val where = to?.let { folders[it]?.title }?.let { "в «$it»" } ?: "в «Заметки»"
    // The undo rewrites the item toward the captured pre-move copy rather than just moving it
    // back. Example: moving a note from A to B and undoing restores it from its A state.
    undo.value = Undo("«${item.title}» — $where", "Отменить", {
        // The undo is built from the item as it was before the move.
        client.plans.updateSoon(item.id, scope) { it.moveToUndoUpdate(item) }
    })
}

private fun NotesState.removeFolder(
    all: List<PlanItem>,
    client: HappierClient,
    scope: kotlinx.coroutines.CoroutineScope,
    f: PlanItem,
) {
    // The ids are captured now, so the undo restores exactly these items even if folder contents
    // change before it runs.
    val inside = Notes.outOf(f.id, all).map { it.id }
    // Each item in the folder is updated before the folder itself.
    inside.forEach { id ->
        client.plans.updateSoon(id, scope) { it.removeFolderItemUpdate() }
    }
    // The folder's own update is queued last, after all of its items.
    client.plans.updateSoon(f.id, scope) { it.removeFolderUpdate() }
    // If the removed folder is the one on screen, fall back to the top level so the view does not
    // point at a removed folder.
    if (folderId.value == f.id) folderId.value = null
    // The undo replays in reverse: folder first, then each captured item, restored against the
    // folder f as it was when removed.
    undo.value = Undo("Папка «${f.title}» удалена", "Вернуть", {
        // The undo restores the folder before its items, and each item is tied back to this
        // folder.
        client.plans.updateSoon(f.id, scope) { it.restoreFolderUpdate() }
        inside.forEach { id ->
            client.plans.updateSoon(id, scope) { it.restoreFileUpdate(f) }
        }
    })
}

/**
 * Removes a file entry and offers an undo that writes the entry back from its copy before removal.
 */
private fun NotesState.removeFile(
    client: HappierClient,
    scope: kotlinx.coroutines.CoroutineScope,
    item: PlanItem,
) {
    // Close the editor first if it is showing the file being removed.
    if (openId.value == item.id) close()
    // Queued after the editor is closed, so the open page never shows an entry that is being
    // removed.
    client.plans.updateSoon(item.id, scope) { it.removeFileUpdate() }
    // undoTo gets the item as it was before removal, so undoing brings back its old fields.
    undo.value = Undo(
        "Файл «${item.title}» удалён",
        "Вернуть",
        undoTo(client, item, scope),
    )
}

/**
 * Builds the notes screen: one state set for browsing, search and the open item, shared by the
 * body and by the rename, remove and move sheets drawn over it.
 */
@Composable
private fun NotesScreenContent(
  client: HappierClient,
  onBack: () -> Unit,
  boxScope: BoxWithConstraintsScope
) {
  // Decided from the box's width; it picks between the two-pane layout and the one-pane layout.
  val wide = twoColumns(boxScope.maxWidth)
  val screenWidth = boxScope.maxWidth
  // items maps ids to stored entries. A change to it recomputes everything derived through all.
  val items by client.plans.items.collectAsState()
  // loaded stays false until the first load, and the screen shows the loading row instead of the
  // empty row while it is false.
  val loaded by client.plans.loaded.collectAsState()
  // The number of changes still waiting to go out. The list shows a hint while it is above zero.
  val waiting by client.plans.waiting.collectAsState()
  // Shared by every update, save and upload started from this screen. They are cancelled when the
  // screen leaves.
  val scope = rememberCoroutineScope()
  // Survives rotation and process death.
  var folderId by rememberSaveable { mutableStateOf<String?>(null) }
  // Holds a stored id, or a "new:" draft id, or null when nothing is open.
  var openId by rememberSaveable { mutableStateOf<String?>(null) }
  // Kept even when the folder changes; the back handler and openFolder clear it on their own.
  var query by rememberSaveable { mutableStateOf("") }
  // The folder a new draft was started in; newNote sets it.
  var newIn by rememberSaveable { mutableStateOf<String?>(null) }
  // These use plain remember, so undo, notices, menus and open sheets are lost on rotation, while
  // folder, open item, query and pending new-folder target survive.
  var undo by remember { mutableStateOf<Undo?>(null) }
  // notice is shown as a row in the list and cleared by dismissNotice below.
  var notice by remember { mutableStateOf<String?>(null) }
  var plus by remember { mutableStateOf(false) }
  var folderMenu by remember { mutableStateOf(false) }
  var naming by remember { mutableStateOf<Naming?>(null) }
  var removing by remember { mutableStateOf<PlanItem?>(null) }
  var moving by remember { mutableStateOf<PlanItem?>(null) }
  // Set to an image entry while the picture viewer is open.
  var viewing by remember { mutableStateOf<List<PlanItem>?>(null) }
  // Names of uploads in progress, one entry per running upload.
  var putting by remember { mutableStateOf<List<PlanItem>>(emptyList()) }
  // The list is rebuilt only when the items map changes. The folder map and list key on it, so
  // both recompute together and stay consistent.
  val all = remember(items) { items.values.map { it.item } }
  // Both come from all. folders maps ids to folder items for lookups, while folderList holds the
  // folders with their counts for chips and sheets.
  val folders = remember(all) { Notes.folderMap(all) }
  val folderList = remember(all) { Notes.folders(all) }
  // Null both when no folder is chosen and when the chosen id is not in the current folder map.
  val folder = folderId?.let(folders::get)
  // A folder whose items vanished — sync moved or removed it — drops us to the list. Only once sync
  // has loaded, though: before the first load a real folder that is not here yet would look missing too.
  LaunchedEffect(folderId, folder) {
    // Clearing folderId reruns this effect with both keys null. The check then fails, so it stops
    // there.
    if (loaded && folderId != null && folder == null) folderId = null
  }
  // Recomputed on any change to items, query or folder, so the shown shelf always reflects the
  // active filter.
  val shelf = remember(all, query, folderId) { Notes.of(all, query, folderId) }
  // Whether any entry exists at all. ListPage uses it to choose between the loading, empty and
  // list rows.
  val anything = remember(all) { Notes.anything(all) }
  // Local zone: the calendar day the user sees.
  val today = LocalDate.now(ZoneId.systemDefault())
  // The platform sharing hook that shareItem hands a note's text to.
  val sharing = rememberSettingsPlatform()
  // Photos picked from this screen go to attachPhotos with the current folder and the putting and
  // notice holders.
  val picker = rememberPeoplePicker { list, file -> attachPhotos(client, scope, folderId, putting, notice, list, file) }
  // Each handler is a fresh lambda every composition and forwards to a top-level helper, passing
  // it the state it needs.
  val onMedia = { text: String, use: (Any?) -> Unit -> onMediaSearch(client, scope, text, use) }
  val onItem = { item: PlanItem -> onItemClick(client, scope, openId, undo, item) }
  val onDrop = { first: PlanItem, second: PlanItem -> dropItems(today, client, scope, undo, openId, first, second) }
  val onStartMove = { item: PlanItem -> beginMove(moving, item) }
  val onSearch = { text: String -> onSearchChanged(query, folderId, openId, text) }
  val onSubmit = { text: String -> onSearchSubmitted(all, items, viewing, openId, notice, text) }
  val onShare = { item: PlanItem -> shareItem(sharing, item) }
  val onNotice = { text: String -> showNotice(notice, text) }
  val onMoveReq = { item: PlanItem -> onMoveRequest(moving, item) }
  val onRename = { item: PlanItem -> startRename(naming, item) }
  val onFileOpen = { item: PlanItem -> openItem(client, scope, openId, undo, item) }
  // Gathered into two action holders so the panes take one value instead of many lambdas.
  val fileActions = NoteFileActions(onMoveReq, onRename, onFileOpen)
  val noteActions = NoteActions(
    onMedia,
    onItem,
    onDrop,
    onStartMove,
    onSearch,
    onSubmit,
    onShare,
    onNotice,
  )
  // Clears only the open id. Used by the narrow-layout back handler.
  fun close() {
    openId = null
  }
  // In the two-column layout the open item stays open on back. Neither handler here is enabled
  // then, so back goes to the outer handler.
  BackHandler(enabled = !wide && openId != null) { close() }
  // Back inside a folder returns to the folder list and clears the search.
  BackHandler(enabled = openId == null && folderId != null) { folderId = null; query = "" }

  // Wraps the body so the bylines below can show plan authors.
  ProvidePlanAuthors(client) {
    // Every state holder and derived value goes down in one call. The body decides between the
    // wide and narrow layouts.
    NotesScreenBody(
      wide, screenWidth, client, scope, picker, folderId, putting, notice, folder,
      query, onBack, plus, newIn, openId, naming, folderMenu,
      removing, folderList, anything, loaded, shelf, today, folders, waiting,
      fileActions, noteActions, items, viewing,
    )
  }

  // Keyed on the notice text: a new text restarts dismissal, while setting the same text again
  // does not.
  notice?.let { LaunchedEffect(it) { dismissNotice(notice) } }

  // Only one name sheet shows at a time, chosen by the kind of naming. A null value shows none.
  when (val current = naming) {
    // No naming in progress, so no sheet is shown.
    null -> {}
    is Naming.Rename -> {
      // Starts from the existing title; the new-folder sheet starts blank.
      val onRenameChange = { text: String -> onRenameChanged(all, current, text) }
      // current is smart-cast to Rename here, so the rename target is known inside this lambda.
      val onRenameDone = { text: String -> onRenameCommitted(client, current, scope, naming, text) }
      NameSheet(
        "Переименовать папку", "Сохранить", current.folder.title,
        onRenameChange,
        onDismiss = { naming = null },
        onDone = onRenameDone,
      )
    }
    is Naming.NewFolder -> {
      // The new folder's name is checked against all entries, so a name clash shows before the
      // sheet can be confirmed.
      val onNameChange = { text: String -> onNameChanged(all, text) }
      // Gets moving and folders because a sheet opened from the move picker finishes that move
      // into the new folder.
      val onNameSubmit = { text: String -> onNameSubmitted(client, scope, current, naming, moving, folders, undo, query, folderId, text) }
      NameSheet("Новая папка", "Создать", "", onNameChange, onDismiss = { naming = null }, onDone = onNameSubmit)
    }
    is Naming.File -> {
      // The file's title is changed, and its stored name keeps the old extension.
      val onFileRenameDone = { text: String -> onFileRenameCommitted(client, current, scope, naming, text) }
      // Checked only for blank or over-long names; file names are not checked for clashes.
      val onFileRenameChange = { text: String -> validateFileName(text) }
      // guard is passed as the field label.
      NameSheet(
        "Переименовать файл", "Сохранить", current.file.title,
        onFileRenameChange,
        guard = "Название файла",
        onDismiss = { naming = null },
        onDone = onFileRenameDone,
      )
    }
  }

  // Counts come from folderList. A folder missing from it reports zero notes and zero files.
  removing?.let { folder ->
    val held = folderList.firstOrNull { it.id == folder.id }
    // The folder is removed only when the sheet confirms. Dismissing just clears removing.
    ConfirmRemoveSheet(
      "Удалить папку «${folder.title}»?",
      dropConfirmLabel = "Удалить папку",
      onDrop = { confirmRemoveFolder(folder, all, client, scope, folderId, undo) },
      onDismiss = { removing = null },
      note = Notes.removeWords(held?.notes ?: 0, held?.files ?: 0),
      list = true,
    )
  }

  // The sheet stays up as long as an item is being moved. Dismissing clears it, and no other sheet
  // replaces it.
  moving?.let { item ->
    MoveSheet(
      item,
      folderList,
      onDismiss = { moving = null },
      onMoved = { key -> onMoveTargetChosen(item, client, scope, moving, folders, undo, key) },
      onShare = { onMoveCancelled(item, moving, naming) },
    )
  }

  // Pinned to the bottom centre, above the bar insets.
  UndoBar(
    undo,
    modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }.padding(bottom = LocalBarInsets.current.bottom),
    onDone = { undo = null },
  )
}

// --- Карточки ---------------------------------------------------------------

@Composable
private fun NoteCardContent(n: PlanItem, today: LocalDate) {
    // The end padding is smaller than the start so the pin sits close to the card's edge.
    Column(
        Modifier
            .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
    ) {
        // Top alignment keeps the pin level with the first line when the title wraps.
        Row(verticalAlignment = Alignment.Top) {
            // Weight gives the title the row width left after the pin, so long titles wrap instead
            // of pushing the icon out.
            AppText(
                n.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The pin is 16 dp, with 4 dp between it and the title.
            Icon(
                Icons.Outlined.PushPin, contentDescription = "Закреплена",
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 4.dp).size(16.dp),
            )
        }
        // A file note whose file is null yields a null preview, so the card shows no preview line.
        val preview = if (Notes.isFile(n)) {
            // For a file entry the preview is its type word and size joined by " · ".
            n.file?.let {
                "${NoteFiles.typeWord(it)} · ${formatBytes(it.size)}"
            }
        } else {
            // A plain note previews through Notes.cardText, which may give nothing, and then no
            // preview line is drawn.
            Notes.cardText(n)
        }
        preview?.let {
            // Up to five lines, cut with an ellipsis, with 6 dp above to part it from the title.
            AppText(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Takes all leftover height so the byline sits at the bottom of the card, and the 10 dp
        // minimum keeps a gap even when the text fills the card.
        Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
        // Компактная строка «автор · когда» прижата к низу карточки.
        PlanByline(n, today)
    }
}

/** Перенести заметку в папку to. */
private fun moveTo(to: String?, it: PlanItem?): PlanItem? = it?.let { Notes.moved(it, to) }

/** Перенести заметку в ту же папку, что и item. */
private fun moveToFolderOf(item: PlanItem, it: PlanItem?): PlanItem? = it?.let { Notes.moved(it, item.folder) }

/** Перенести заметку в корень (folder == null). */
private fun moveToRoot(it: PlanItem?): PlanItem? = it?.let { Notes.moved(it, null) }

/**
 * Only isClient changes; a null note stays null.
 */
private fun withFlagOn(it: PlanItem?): PlanItem? = it?.copy(isClient = true)

/**
 * Returns a copy with isClient false; a null note stays null.
 */
private fun withFlagOff(it: PlanItem?): PlanItem? = it?.copy(isClient = false)

/**
 * Only a note with no folder is moved into f; a note already in a folder comes back unchanged, and
 * null stays null.
 */
private fun moveIntoFolderIfUnfiled(f: PlanItem, it: PlanItem?): PlanItem? =
    it?.let { if (it.folder == null) Notes.moved(it, f.id) else it }

// ── общая полоса страницы ───────────────────────────────────────────────────
//
// Шапка списка заметок: заголовок — название папки или «Заметки», стрелка
// назад и ряд действий справа.

@Composable
private fun listPageBar(
    folder: PlanItem?,
    folderId: MutableState<String?>, query: MutableState<String>,
    onBack: () -> Unit,
    plus: MutableState<Boolean>, newIn: MutableState<String?>,
    openId: MutableState<String?>,
    picker: PeoplePicker, naming: MutableState<Boolean>,
    folderMenu: MutableState<Boolean>, removing: MutableState<Boolean>,
) {
    // Without an open folder the bar is titled with the root notes label.
    val title = folder?.title ?: "Заметки"
    // Внутри папки стрелка возвращает к корню заметок и сбрасывает поиск;
    // вне папки — обычный выход назад.
    val goBack: () -> Unit = if (folder != null) {
        // Keyed on the state holders, not their values, so the same lambda survives
        // recompositions. It clears the folder and the query together, so the root list doesn't
        // open filtered by a search typed inside the folder.
        remember(folderId, query) { { folderId.value = null; query.value = "" } }
    } else onBack
    // The actions row gets every holder it needs to start a note, open the picker, or open the
    // folder menus.
    PageBar(title, goBack, menuRows = { listPageRow(folder, plus, newIn, folderId, openId, picker, naming, folderMenu, removing) })
}

// ── список заметок ──────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.folderHint(held: Notes.Folder?) {
    // With no folder held, both counts fall back to zero rather than hiding the hint.
    Hint(Notes.countWords(held?.notes ?: 0, held?.files ?: 0),
        Modifier.padding(horizontal = 6.dp).padding(bottom = 2.dp))
}

/**
 * The search field for the list. It writes straight into query, which reshapes the shelf on every
 * change.
 */
@Composable
private fun LazyItemScope.searchField(query: MutableState<String>, folder: PlanItem?) {
    // The remembered setter keeps one callback instance per query holder, so the field isn't
    // handed a new lambda on every keystroke.
    AppTextField(query.value, remember(query) { { value: String -> query.value = value } },
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        placeholder = {
            AppText(
                if (folder != null) "Поиск в папке «${folder.title}»"
                else "Поиск по заметкам и файлам",
            )
        },
        leading = { Icon(Icons.Default.Search, null) },
        singleLine = true)
}

/**
 * The empty state for a list with no entries at all. Its action starts a new draft in the current
 * folder.
 */
@Composable
private fun LazyItemScope.emptyNotesState(
    newIn: MutableState<String?>, folderId: MutableState<String?>, openId: MutableState<String?>,
) {
    // The action lambda is remembered per holder trio, so the button keeps one callback instance
    // across recompositions.
    EmptyState(
        icon = Icons.AutoMirrored.Outlined.StickyNote2,
        title = "Заметок пока нет",
        subtitle = "Мысли, списки, пароль от Wi-Fi для гостей — " +
            "всё, что без даты. Или скажите ассистенту: «запиши в " +
            "заметки, что взять в поездку».",
        modifier = Modifier.padding(top = 12.dp),
        actionText = "Новая заметка",
        onAction = remember(newIn, folderId, openId) { { newNote(folderId, newIn, openId) } },
    )
}

// Empty opened folder: offers a new note or a file; on desktop files can also be dragged in.
@Composable
private fun EmptyFolderItem(
    desktop: Boolean,
    folder: PlanItem,
    picker: PeoplePicker,
    newIn: MutableState<String>,
    folderId: MutableState<String>,
    openId: MutableState<String>,
) {
    // Offers two actions, a new note and a file pick, and the desktop text mentions drag and drop.
    EmptyState(
        Icons.Outlined.FolderOpen,
        "Папка пустая",
        if (desktop) "Напишите заметку или перетащите сюда файл. Ассистент тоже может: «положи билеты в ${folder.title}»."
        else "Напишите заметку или положите файл. Ассистент тоже может: «положи билеты в ${folder.title}».",
        Modifier.padding(top = 12.dp),
        "Заметка", Icons.AutoMirrored.Outlined.NoteAdd,
        "Файл", Icons.AutoMirrored.Outlined.InsertDriveFile,
        { picker.pickFiles() }, { createNote(folderId, newIn, openId) },
    )
}

/**
 * Shown when a search finds nothing. The button clears the query, which brings back the full list.
 */
@Composable
private fun SearchEmptyItem(query: MutableState<String>) {
    // The query is trimmed only for display. Example: "  milk " shows as «milk».
    EmptyState(
        Icons.Outlined.Search, "Ничего не нашлось",
        "Нет заметок и файлов со словами «${currentQuery(query).trim()}». Попробуйте другие слова.",
        Modifier.padding(top = 8.dp), "Очистить поиск",
        onOperate = { setQuery(query, "") },
    )
}

/**
 * A group title heading search results, with the number found.
 */
@Composable
private fun FoundCountItem(shelf: Notes.Shelf) {
    // shelf.size counts what the search found.
    GroupTitle("Нашлось: ${shelf.size}", modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
}

// Lazy-list keys, prefixed so folder and pin rows never clash with note ids.
private fun folderKey(i: Int, f: Notes.Folder): Any = "folder-${f.id}"

/**
 * Keyed by the pair's first item only, so an empty pair would throw from first(); the "pin-"
 * prefix keeps this row apart from that item's own note row.
 */
private fun pinKey(i: Int, pair: List<PlanItem>): Any = "pin-${pair.first().id}"

/**
 * Raw id with no prefix; lazy lists reject duplicate keys, so each note id may appear only once
 * per list.
 */
private fun noteKey(i: Int, n: PlanItem): Any = n.id

/**
 * A hint row for a file being put, showing its name with a trailing ellipsis while it uploads.
 */
@Composable
private fun FolderNameHint(name: String) {
    Hint("Кладу «$name»…", Modifier.padding(horizontal = 6.dp, vertical = 8.dp))
}

/**
 * A hint row with the given text and the same padding as FolderNameHint.
 */
@Composable
private fun NameHint(n: String) {
    Hint(n, Modifier.padding(horizontal = 6.dp, vertical = 8.dp))
}

/**
 * A hint with the number of changes still waiting to be sent.
 */
@Composable
private fun WaitingHint(waiting: State<Int>) {
    Hint("Изменений ждут связи: ${pendingCount(waiting)} — уйдут сами")
}

// Image files open in the viewer; every other row opens in the editor.
private fun openRow(viewing: MutableState<PlanItem?>, openId: MutableState<String?>, n: PlanItem) {
    // Null for entries without a file, and then only the openId branch can apply.
    val k = n.file?.let { NoteFiles.kindOf(it) }
    // Both a file flag and the image kind are needed for the viewer, so an image ref on a plain
    // note still opens the editor.
    if (Notes.isFile(n) && k == NoteFiles.Kind.Image) viewing.value = n else openId.value = n.id
}

// Builds the items of the notes list page.
@Composable
private fun ListPage(
    list: LazyListState,
    folder: PlanItem?,
    folderList: List<Notes.Folder>,
    anything: Boolean,
    query: MutableState<String>,
    loaded: State<Boolean>,
    newIn: MutableState<Boolean>,
    folderId: MutableState<String>,
    openId: MutableState<String?>,
    shelf: Notes.Shelf,
    picker: PeoplePicker,
    today: LocalDate,
    folders: Map<String, Notes.Folder>,
    waiting: State<Int>,
    desktop: Boolean,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
    viewing: MutableState<PlanItem?>,
) {
    // The list state is passed in, so the scroll position belongs to the caller and survives
    // rebuilding these items.
    PageList(
        Modifier.fillMaxSize(),
        list
    ) {
        // This is null when the open folder is missing from folderList.
        val held = folder?.let { f -> folderList.firstOrNull { it.id == f.id } }
        // The folder row appears whenever a folder is open, even when held is null.
        if (folder != null) {
            // Keys like "held" are fixed strings, so each header row keeps its identity across
            // updates.
            item("held") { heldFolderRow(held, this) }
        }
        // With no entries at all, the search row shows only while a query is typed, so it can
        // still be cleared.
        if (anything || query.value.isNotEmpty()) {
            // With a folder open, the search row shows only if that folder has notes or a query is
            // already typed, so a typed query can still be cleared.
            if (folder == null || (held?.count ?: 0) > 0 || query.value.isNotEmpty()) {
                // searchRow gets the folder, so its placeholder can name the folder being
                // searched.
                item("search") { searchRow(query, folder, this) }
            }
        }
        // Blank and empty differ on purpose here: a query of only spaces keeps the search row
        // above, but is not treated as a search below.
        val searching = query.value.isNotBlank()
        // Once there is anything to show, the list is drawn even before loading finishes; the
        // loading row appears only while nothing is known yet.
        if (!loaded.value && anything.not()) {
            // Example: before the first load, with nothing cached, only this row shows, followed
            // by the trailing putting, notice and waiting rows.
            item("loading") { loadingRow(this) }
        } else if (!anything) {
            // Loaded with no entries at all, so the list offers a first note.
            item("empty") { emptyRow(newIn, folderId, openId, this) }
        } else if (folder != null && !searching && shelf.isEmpty) {
            // A folder that is open but empty, with no search running, gets its own empty state.
            item("empty-folder") {
                // desktop is passed so the empty state can mention dragging files in.
                emptyFolderRow(desktop, folder, picker, newIn, folderId, openId, this)
            }
        } else if (searching && shelf.isEmpty) {
            // A search that found nothing shows the clear-search state instead of an empty list.
            item("nothing") { nothingRow(query, this) }
        } else {
            // An open draft's id carries a "new:" prefix; it comes off here.
            val chosen = openId.value?.removePrefix("new:")

            // The count heads the results only while searching.
            if (searching) {
                // countRow shows shelf.size.
                item("count") { countRow(shelf, this) }
            }
            // Folders head the unfiltered list.
            if (folder == null && !searching && folderList.isNotEmpty()) {
                // A tapped chip sets folderId, and the same chip matching a trimmed query is shown
                // as selected.
                item("title-folders") { SectionTitle("Folders", Modifier.padding(start = 4.dp)) }
                // Tapping the chip that matches the query clears the query; tapping any other chip
                // fills it with that folder's name. Either way the folder id is set.
                itemsIndexed(folderList, key = { _, f -> f.id }) { _, f ->
                    FilterChip(
                        selected = query.value.trim() == f.name,
                        onClick = {
                            folderId.value = f.id
                            query.value = if (query.value.trim() == f.name) "" else f.name
                        },
                        label = {
                            Text("${f.name} · ${f.count}", style = MaterialTheme.typography.labelMedium)
                        },
                    )
                }
            }

            // Pinned heads the list only when there is something to pin.
            if (shelf.pinned.isNotEmpty()) {
                // Each pair is keyed by its first note's id. Example: pins [a, b, c] give rows
                // keyed a and c.
                item("title-pinned") { SectionTitle("Pinned", Modifier.padding(start = 4.dp)) }
                // Pins read as tiles, two to a row.
                itemsIndexed(shelf.pinned.chunked(2), key = { _, pair -> pair.first().id }) { _, pair ->
                    Row(
                        Modifier.widthIn(max = 720.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // isSaved is compared with the raw openId, so a pinned tile of a draft
                        // whose id still has the "new:" prefix is not marked.
                        pair.forEach { n ->
                            NoteRow(n, today, chosen, isSaved = n.id == openId.value, prominent = true, onOpen = { openRow(viewing, openId, n) }, modifier = Modifier.weight(1f))
                        }
                        // A lone last tile still takes half the width. For example, three pins
                        // give the rows [a, b] and [c, spacer].
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }

            // Rest holds everything not pinned, in the order the shelf gives.
            if (shelf.rest.isNotEmpty()) {
                // The rest gets a title only when something sits above it and no
                // search is running; otherwise it only gets the gap a title would give.
                if ((shelf.pinned.isNotEmpty() || (folder == null && !searching && folderList.isNotEmpty())) && !searching) {
                    // The title shows only when folder chips or pins sit above the rest and no
                    // search is running.
                    item("title-rest") { SectionTitle("All notes", Modifier.padding(start = 4.dp)) }
                } else {
                    // The spacer keeps a small gap where the title would have been.
                    item("gap-rest") { Spacer(Modifier.height(4.dp)) }
                }
                // The rank is the index within rest, so it starts at "1." and is shown only when
                // nothing is pinned above it. Folder names are added only when searching across
                // all folders.
                itemsIndexed(shelf.rest, key = { _, n -> n.id }) { i, n ->
                    // While searching with nothing pinned, the rank number leads the row.
                    NoteRow(
                        note = n,
                        today = today,
                        folderName = if (searching && folder == null) folders[n.folderId]?.name else null,
                        isSaved = n.id == chosen,
                        onOpen = { openRow(viewing, openId, n) },
                        leadIn = if (searching && shelf.pinned.isEmpty())
                            {{ Text("${i + 1}.", style = MaterialTheme.typography.titleMedium, color = NestColors.SageFill) } }
                        else null,
                    )
                }
            }
        }
        // These rows and the ones below follow every branch above, including the loading and empty
        // states.
        for ((i, name) in putting.value.withIndex()) {
            // The key joins the index with the name, so two uploads of the same name still get
            // distinct keys.
            item("putting-$i-$name") { puttingRow(name, this) }
        }
        // At most one notice row, keyed "notice", holding the latest text.
        notice.value?.let { s -> item("notice") { noticeRow(s, this) } }
        // Shown only while the count is positive.
        if (waiting.value > 0) item("waiting") { waitingRow(waiting, this) }
    }
}

/** Detail pane: an empty hint when nothing is open, otherwise the file page or the note page. */
@Composable
private fun NotesScreenPage(
    client: HappierClient,
    picker: PeoplePicker,
    fileActions: NoteFileActions,
    folders: Map<String, PlanItem>,
    today: LocalDate?,
    noteActions: NoteActions,
    folder: PlanItem?,
    stored: State<Map<String, SealedKvItems.Stored<PlanItem>>>,
    newIn: MutableState<String>,
    id: String?,
    pageModifier: Modifier,
    back: () -> Unit,
) {
        // With nothing open, the pane shows a hint instead of a page.
        if (id == null) {
            // Centered in the padded pane.
            Box(pageModifier.padding(20.dp), contentAlignment = Alignment.Center) {
                // With a folder open, the hint only asks for a choice. Without one, it also points
                // to the «+» button.
                if (folder != null) EmptyState(Icons.AutoMirrored.Outlined.StickyNote2, "Здесь откроется заметка", "Выберите заметку или файл слева.")
                else EmptyState(Icons.AutoMirrored.Outlined.StickyNote2, "Выберите заметку или файл слева",
                    "Или начните новую — кнопкой «+».")
            }
            // Returning here keeps the page code below from running with a null id.
            return
        }
        // strip the "new:" prefix to get the stored id
        val realId = id.removePrefix("new:")
        // Archived items and non-entries give null here, so such an id opens an empty note page
        // rather than its old content.
        val note = stored.value[realId]?.item?.takeIf { Notes.isEntry(it) && !it.archived }
        // Keyed on the id without the "new:" prefix, so a draft keeps its page state once it is
        // saved under the same id, while switching to another note resets all remembered state.
        key(realId) {
            // A stored file entry opens the file page. Anything else, including a fresh draft,
            // opens the editor.
            if (note != null && Notes.isFile(note)) {
                // picker.opened is passed as the directory the file page opens files under.
                NoteFilePage(client, note, picker.opened, fileActions, back, pageModifier)
            } else {
                // Whenever a note id is open and it is not a file, today must already be set,
                // because a null value throws here.
                NotePage(client, note, realId, newIn.value, folders, today!!, noteActions, back, pageModifier)
            }
        }
    }

/** List pane: accepts dropped attachments and shows the header and the note list under the bars. */
@Composable
private fun NotesScreenListPage(
    client: HappierClient,
    scope: CoroutineScope,
    picker: PeoplePicker,
    folderId: MutableState<String?>,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
    folder: PlanItem?,
    query: MutableState<String>,
    onBack: () -> Unit,
    plus: MutableState<Boolean>,
    newIn: MutableState<String>,
    openId: MutableState<String?>,
    naming: MutableState<Naming?>,
    folderMenu: MutableState<Boolean>,
    removing: MutableState<PlanItem?>,
    folderList: List<Notes.Folder>,
    anything: Boolean,
    loaded: State<Boolean>,
    shelf: Notes.Shelf,
    today: LocalDate?,
    folders: Map<String, PlanItem>,
    waiting: State<Int>,
    viewing: MutableState<PlanItem?>,
    listModifier: Modifier,
) {
    // Kept across recompositions, so the list's scroll position survives updates.
    val list = rememberLazyListState()
    // the desktop layout is always used here
    val desktop = true
    // attachmentDrop wraps the list modifier so files dropped or picked on the list go to
    // listSelectionChanged. The remembered lambdas keep the same callbacks across recompositions.
    UnderBars(
        attachmentDrop(
            listModifier.statusBarsPadding(),
            remember(client, scope, picker, folderId) {
                { sources: List<AttachmentSource>, flag: Boolean ->
                    listSelectionChanged(client, scope, picker, folderId, putting, notice, sources, flag)
                }
            },
            remember { { text: String -> noticeChanged(notice, text) } },
            remember { { state: FileDrop.State -> fileDropped(state) } },
        ),
        { listHeader(folder, folderId, query, onBack, plus, newIn, openId, picker, naming, folderMenu, removing) },
    ) {
        // The body gets desktop as true and every holder the rows need.
        listBody(list, folder, folderList, anything, query, loaded, newIn, folderId, openId, shelf,
            picker, today, folders, waiting, desktop, putting, notice, viewing)
    }
}

/** Uploads the given sources from the spool into the current folder, tracking the names being put. */
private fun putSpooledFiles(
    client: HappierClient,
    scope: CoroutineScope,
    folderId: MutableState<String?>,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
    sources: List<AttachmentSource>,
    spool: File,
) {
    // The folder is read once, at drop time. Each name is added when its upload starts and removed
    // when it ends; list subtraction drops only the first match, so two uploads with the same name
    // are tracked separately.
    putFiles(
        client,
        scope,
        sources,
        spool,
        folderId.value,
        { name -> putting.value = putting.value + name },
        { name -> putting.value = putting.value - name },
        { notice.value = it },
    )
}

/**
 * Forwards the change to client.plans.updateSoon on the given scope.
 */
private fun updatePlanSoon(client: HappierClient, scope: CoroutineScope, id: String, change: (PlanItem) -> PlanItem) {
    client.plans.updateSoon(id, scope, change)
}

/**
 * Deleting closes the note first, so the undo bar never sits over a page for an item that is gone.
 */
private fun undoDeleteNote(client: HappierClient, scope: CoroutineScope, openId: MutableState<String?>, undo: MutableState<Undo?>, before: PlanItem) {
    // The note is closed first, then the undo is set.
    close(openId)
    // The undo action is built from the item as it was before deletion, so restoring brings back
    // its earlier title and text.
    setUndo(undo, Undo("Заметка «${before.title}» удалена", "Вернуть", undoTo(client, before, scope)))
}

// Offers to undo a note→task move by writing the note's own item back.
// The message names where the task landed: its date in Plans, or Plans without a date.
private fun undoMoveTask(today: LocalDate?, client: HappierClient, scope: kotlinx.coroutines.CoroutineScope, undo: MutableState<Undo?>, openId: MutableState<String?>, note: PlanItem, task: PlanItem) {
    // The task page is closed before the undo message is set.
    close(openId)
    // today is only dereferenced when the task has a date, so callers may pass null for undated
    // tasks but must pass a date otherwise, or this throws.
    val where = if (task.at == null) "«Планы» → «Без даты»" else "«Планы», ${PlanTime.words(task, today!!)}"
    // Undo writes back the original note, not the task, so the note returns as it was.
    setUndo(undo, Undo("«${task.title}» теперь дело: $where", "Отменить", undoTo(client, note, scope)))
}

/**
 * Only records the item; the move sheet opens because moving is no longer null.
 */
private fun startMovingItem(moving: MutableState<PlanItem?>, it: PlanItem) {
    // setMoving writes the holder.
    setMoving(moving, it)
}

// Opening a folder closes the open note and clears the search.
private fun openFolder(query: MutableState<String>, folderId: MutableState<String?>, openId: MutableState<String?>, id: String) {
    // Closing, clearing the query and setting the folder happen in that order, so the new folder
    // opens unfiltered with nothing open.
    close(openId)
    setQuery(query, "")
    setFolderId(folderId, id)
}

// Looks the note up by its key first, then by its title ignoring case; archived notes are skipped.
private fun openNoteByName(all: List<PlanItem>, stored: State<Map<String, Stored<PlanItem>>>, viewing: MutableState<PlanItem?>, openId: MutableState<String?>, notice: MutableState<String?>, which: String) {
    // A key hit that is archived or not a note entry falls through to the title search instead of
    // opening.
    val item = storedItems(stored)[which]?.item?.takeIf { Notes.isEntry(it) && !it.archived }
        ?: all.firstOrNull { Notes.isEntry(it) && !it.archived && it.title.equals(which, ignoreCase = true) }
    // A miss leaves the current view alone and shows a notice with the name as typed.
    if (item != null) open(viewing, openId, item) else setNotice(notice, "Нет заметки «$which»")
}

/**
 * NoteMarkdown.forSharing joins the title and text into the one text handed to the platform share.
 */
private fun shareNote(sharing: SettingsPlatform, note: PlanItem) {
    // A note with no text is shared as its title with an empty body.
    sharing.shareText(NoteMarkdown.forSharing(note.title, note.text.orEmpty()))
}

/**
 * Forwards to setNotice, which replaces any current notice.
 */
private fun setNoticeText(notice: MutableState<String?>, it: String) {
    setNotice(notice, it)
}

/**
 * Same as startMovingItem: the entry is recorded and the move sheet shows.
 */
private fun startMovingEntry(moving: MutableState<PlanItem?>, it: PlanItem) {
    setMoving(moving, it)
}

/**
 * Wraps the entry in Naming.File, which selects the file rename sheet.
 */
private fun startNamingFile(naming: MutableState<Naming?>, it: PlanItem) {
    setNaming(naming, Naming.File(it))
}

/**
 * Forwards to removeFile with the open id and undo holders.
 */
private fun removeFileItem(client: HappierClient, scope: CoroutineScope, openId: MutableState<String?>, undo: MutableState<Undo?>, it: PlanItem) {
    removeFile(client, scope, openId, undo, it)
}

/**
 * The list pane of the two-pane layout. It hands all its state to ListPage.
 */
@Composable
private fun NotesListContent(
    client: HappierClient,
    scope: CoroutineScope,
    picker: PeoplePicker,
    folderId: MutableState<String?>,
    putting: MutableState<Boolean>,
    notice: MutableState<String?>,
    folder: PlanItem?,
    query: MutableState<String>,
    onBack: () -> Unit,
    plus: MutableState<Boolean>,
    newIn: MutableState<Boolean>,
    openId: MutableState<String?>,
    naming: MutableState<Naming?>,
    folderMenu: MutableState<Boolean>,
    removing: MutableState<PlanItem?>,
    folderList: List<PlanItem>,
    anything: Boolean,
    loaded: State<Map<String, Stored<PlanItem>>>,
    shelf: Notes.Shelf,
    today: LocalDate,
    folders: Map<String, PlanItem>,
    waiting: State<Boolean>,
    viewing: MutableState<PlanItem?>,
    modifier: Modifier,
) {
    // Passes the holders straight through in the same order.
    ListPage(
        client, scope, picker, folderId, putting, notice, folder, query, onBack, plus, newIn,
        openId, naming, folderMenu, removing, folderList, anything, loaded, shelf, today, folders,
        waiting, viewing, modifier,
    )
}

/**
 * The detail pane of the two-pane layout. It shows whatever openId names.
 */
@Composable
private fun NotesPageContent(openId: MutableState<String?>, client: HappierClient, picker: PeoplePicker, fileActions: NoteFileActions, folders: Map<String, PlanItem>, today: LocalDate, noteActions: NoteActions, folder: PlanItem?, stored: State<Map<String, Stored<PlanItem>>>, newIn: MutableState<Boolean>, modifier: Modifier) {
    // Read once per composition, so a change of openId recomposes this pane with the new id.
    val id = openIdValue(openId)
    // This page gets no closer, unlike the animated variant below.
    Page(
        client, picker, fileActions, folders, today, noteActions, folder, stored, newIn,
        id, modifier, null,
    )
}

// Opening a note moves forward in depth; returning to the list moves back.
private fun noteTransition(transition: AnimatedContentTransitionScope<String?>): ContentTransform =
    depthTransition(transition, transition.targetState != null)

/**
 * One of the two narrow-layout panes, chosen by id. The animation supplies the id, so the pane
 * leaving the screen keeps drawing its own content until the transition ends.
 */
@Composable
private fun NotesAnimatedContent(client: HappierClient, scope: CoroutineScope, picker: PeoplePicker, folderId: MutableState<String?>, openId: MutableState<String?>, fileActions: NoteFileActions, folders: Map<String, PlanItem>, today: LocalDate, noteActions: NoteActions, putting: MutableState<Boolean>, notice: MutableState<String?>, folder: PlanItem?, query: MutableState<String>, onBack: () -> Unit, plus: MutableState<Boolean>, newIn: MutableState<Boolean>, naming: MutableState<Naming?>, folderMenu: MutableState<Boolean>, removing: MutableState<PlanItem?>, folderList: List<PlanItem>, anything: Boolean, loaded: State<Map<String, Stored<PlanItem>>>, shelf: Notes.Shelf, waiting: State<Boolean>, stored: State<Map<String, Stored<PlanItem>>>, viewing: MutableState<PlanItem?>, animatedContent: AnimatedContentScope, id: String?) {
    // A null id means no note is open, so the list is shown; any id shows that note's page.
    if (id == null) {
        // The list fills the screen when nothing is open.
        ListPage(
            client, scope, picker, folderId, putting, notice, folder, query, onBack, plus, newIn,
            openId, naming, folderMenu, removing, folderList, anything, loaded, shelf, today,
            folders, waiting, viewing, Modifier.fillMaxSize(),
        )
    } else {
        // ClearOfBars keeps the page clear of the system bars.
        ClearOfBars {
            // The closer is remembered per openId holder, so the page gets the same closing
            // callback across recompositions.
            Page(
                client, picker, fileActions, folders, today, noteActions, folder, stored, newIn, id,
                Modifier.fillMaxSize(), remember(openId) { NoteCloser(openId) },
            )
        }
    }
}

// Closes the open note; remembered per openId state.
private class NoteCloser(private val openId: MutableState<String?>) : () -> Unit {
    /**
     * Clears the open id, which shows the list again and animates back.
     */
    override fun invoke() {
        close(openId)
    }
}

// Composable body of the notes screen (wide and narrow layouts, picture viewer) and
// the small callbacks for folder and file naming, removal and moving.
// Declared elsewhere in NotesScreen.kt and used here:
//   private fun withExtensionOf(name: String, old: String): String
//   fun moveTo(client: HappierClient, scope: CoroutineScope, moving: MutableState<PlanItem?>, folders: Map<String, PlanItem>, undo: MutableState<Undo?>, item: PlanItem, to: String)
//   fun removeFolder(all: List<PlanItem>, client: HappierClient, scope: CoroutineScope, folderId: MutableState<String?>, undo: MutableState<Undo?>, f: PlanItem)
//   fun notesTransition(scope: AnimatedContentTransitionScope<String?>): ContentTransform
//   the panes notesListPane, notesDetailPane and notesContentPane
@Composable
private fun notesScreenContent(
    wide: Boolean,
    width: Dp,
    client: HappierClient,
    scope: kotlinx.coroutines.CoroutineScope,
    picker: PeoplePicker,
    folderId: MutableState<String?>,
    putting: MutableState<Boolean>,
    notice: MutableState<String?>,
    current: PlanItem?,
    query: MutableState<String>,
    onBack: () -> Unit,
    plus: MutableState<Boolean>,
    newIn: MutableState<String?>,
    openId: MutableState<String?>,
    naming: MutableState<Naming?>,
    folderMenu: MutableState<PlanItem?>,
    removing: MutableState<PlanItem?>,
    folderList: List<PlanItem>,
    anything: Boolean,
    loaded: androidx.compose.runtime.State<Boolean>,
    shelf: Notes.Shelf,
    today: LocalDate,
    folders: Map<String, PlanItem>,
    waiting: State<Boolean>,
    fileActions: NoteFileActions,
    noteActions: NoteActions,
    stored: State<Long>,
    viewing: MutableState<PlanItem?>,
) {
    // Wide screens show list and detail side by side. Narrow screens show one of them at a time.
    if (wide) {
        // ListDetail gets the width and one builder per pane. Each builder receives the modifier
        // it should apply.
        ListDetail(
            width,
            Modifier.fillMaxSize(),
            { m ->
                notesListPane(
                    client, scope, picker, folderId, putting, notice, current, query, onBack,
                    plus, newIn, openId, naming, folderMenu, removing, folderList, anything,
                    loaded, shelf, today, folders, waiting, viewing, m,
                )
            },
            { m ->
                notesDetailPane(
                    openId, client, picker, fileActions, folders, today, noteActions, current,
                    stored, newIn, m,
                )
            },
        )
    } else {
        // A phone keeps its one pane at a time, a note taking the place of the list.
        val shown = openId.value
        // Keyed on the open id. Null shows the list, and a change of id animates between
        // panes.
        AnimatedContent(
            targetState = shown,
            transitionSpec = { notesTransition(this) },
            label = "notes",
        ) { id ->
            notesContentPane(
                client, scope, picker, folderId, openId, fileActions, folders, today,
                noteActions, putting, notice, current, query, onBack, plus, newIn, naming,
                folderMenu, removing, folderList, anything, loaded, shelf, waiting, stored,
                viewing, this, id,
            )
        }
    }
    // Drawn after either layout so the viewer covers the whole screen. Entries without a file
    // open nothing, and a note with no folder, or one not in the map, falls back to the
    // default title.
    viewing.value?.let { item ->
        item.file?.let { file ->
            PictureViewer(
                client = client,
                file = file,
                opened = picker.opened,
                title = item.title,
                folderTitle = folders[item.folder.orEmpty()]?.title ?: "Заметки",
                onClose = { viewing.value = null },
            )
        }
    }
}

// Checks the name typed for a new folder.
private fun folderNameProblem(all: List<PlanItem>, it: String): String? =
    Notes.folderNameProblem(it, all)

// Creating a folder is its own sheet so it can be the destination of a move just
// by being made — land the entry in whatever comes from it.
private fun createFolder(
    client: HappierClient,
    scope: CoroutineScope,
    n: Naming,
    naming: MutableState<Naming?>,
    moving: MutableState<PlanItem?>,
    folders: Map<String, PlanItem>,
    undo: MutableState<Undo?>,
    query: MutableState<String>,
    folderId: MutableState<String?>,
    value: String,
) {
    // The sheet closes before the save is queued, so a second confirm cannot create a second
    // folder from the same sheet.
    naming.value = null
    // The folder item is built before anything else, so its id is known for the pending move
    // below.
    val folderItem = Notes.newFolder(value)
    // Queued on the screen scope, with no waiting. The move below is queued right after it,
    // against the same id.
    client.plans.saveSoon(folderItem, scope)
    // Only valid for a NewFolder naming; any other kind throws here. A non-null entry means
    // the sheet was opened from the move picker.
    val then = (n as Naming.NewFolder).moving
    // A pending move lands the entry in the new folder by its fresh id. Otherwise the search
    // is cleared and the new folder is opened.
    if (then != null) moveTo(client, scope, moving, folders, undo, then, folderItem.id) else {
        // Clearing the query and setting folderId opens the new, empty folder unfiltered.
        query.value = ""
        folderId.value = folderItem.id
    }
}

// Checks a folder's new name, leaving the folder itself out of the clash check.
private fun renamedFolderProblem(all: List<PlanItem>, n: Naming, it: String): String? =
    Notes.folderNameProblem(it, all, (n as Naming.Rename).folder.id)

/**
 * Renames a folder from the rename sheet.
 */
private fun renameFolder(
    client: HappierClient,
    n: Naming,
    scope: CoroutineScope,
    naming: MutableState<Naming?>,
    name: String,
) {
    // The sheet closes before the update is queued.
    naming.value = null
    // Only valid for a Rename naming. The update works on the folder as it is when applied, so
    // other fields changed meanwhile are kept.
    client.plans.updateSoon((n as Naming.Rename).folder.id, scope) { it?.copy(title = name) }
}

/**
 * Blank means empty or only whitespace. Length counts UTF-16 chars, so 120 passes and 121
 * fails. The text is not trimmed before either check.
 */
private fun fileNameProblem(it: String): String? = when {
    // Blank is checked first. Example: a name of 200 spaces gets the blank message, not the length
    // one.
    it.isBlank() -> "Впишите название"
    // A 121-character name fails, and 120 passes.
    it.length > 120 -> "Не длиннее 120 знаков"
    else -> null
}

// Renames a file entry; the stored file keeps its old extension under the new name.
private fun renameFile(
    client: HappierClient,
    n: Naming,
    scope: CoroutineScope,
    naming: MutableState<Naming?>,
    name: String,
) {
    // The sheet closes before the update is queued.
    naming.value = null
    // Only valid for a File naming. The title takes the name exactly as typed, while the
    // stored file name goes through withExtensionOf. An entry with no file keeps file null,
    // and a vanished entry stays null.
    client.plans.updateSoon((n as Naming.File).file.id, scope) { now ->
        now?.copy(
            title = name,
            file = now.file?.let { f -> f.copy(name = withExtensionOf(name, f.name)) },
        )
    }
}

/**
 * Runs when the remove sheet is confirmed. It removes the folder, updates its items, and sets the
 * undo.
 */
private fun confirmRemoveFolder(
    f: PlanItem,
    all: List<PlanItem>,
    client: HappierClient,
    scope: CoroutineScope,
    folderId: MutableState<String?>,
    undo: MutableState<Undo?>,
) {
    // all is the item list at confirm time, so only the items in the folder then are updated and
    // restored.
    removeFolder(all, client, scope, folderId, undo, f)
}

/**
 * Forwards a chosen move target, with the item, to moveTo.
 */
private fun moveToAction(
    item: PlanItem,
    client: HappierClient,
    scope: CoroutineScope,
    moving: MutableState<PlanItem?>,
    folders: Map<String, PlanItem>,
    undo: MutableState<Undo?>,
    to: String,
) = moveTo(client, scope, moving, folders, undo, item, to)

// Leaves the move picker for the new-folder sheet, which then moves the entry there.
private fun newFolderForMove(
    item: PlanItem,
    moving: MutableState<PlanItem?>,
    naming: MutableState<Naming?>,
) {
    // The picker is closed first so only one sheet is up. The entry travels inside NewFolder
    // to finish the move once the folder exists.
    moving.value = null
    // The entry travels in NewFolder, so confirming the sheet finishes the move into the new
    // folder.
    naming.value = Naming.NewFolder(item)
}

// Marks the file as removed while keeping the rest of the item unchanged.
private fun removedCopy(item: PlanItem?): PlanItem? = item?.copy(removed = true)

// Uploads the picked sources into the current folder, tracking each upload in `putting` while it runs.
private fun filesPicked(
    client: HappierClient,
    scope: CoroutineScope,
    picker: PeoplePicker,
    folderId: MutableState<String?>,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
): (List<AttachmentSource>, Boolean) -> Unit = { sources, _ ->
    putFiles(
        client,
        scope,
        sources,
        picker.spool,
        folderId.value,
        { putting.value = putting.value + it },
        { putting.value = putting.value - it },
        { notice.value = it },
    )
}

/**
 * Each call replaces any earlier notice rather than queueing it.
 */
private fun noticeShown(notice: MutableState<String?>): (String) -> Unit = { notice.value = it }

/**
 * Drop state changes are accepted but deliberately have no effect.
 */
private val dropStateIgnored: (FileDrop.State) -> Unit = {}

/**
 * The «+» menu items: a new note, a new folder at top level only, and a file upload.
 */
@Composable
private fun ColumnScope.newNoteMenuItems(
    newIn: MutableState<String?>,
    folderId: MutableState<String?>,
    openId: MutableState<String?>,
    folder: PlanItem?,
    picker: PeoplePicker,
    plus: MutableState<Boolean>,
    naming: MutableState<Naming?>,
) {
    // Each item closes its menu by clearing its flag before acting, so the menu does not stay
    // open over what comes next.
    DropdownMenuItem(text = { Text("New note") }, onClick = {
        plus.value = false
        newNote(folderId, newIn, openId)
    }, leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) })
    // Offered only at top level, so folders cannot be nested from this menu. NewFolder(null)
    // names a folder with no parent.
    if (folder == null) DropdownMenuItem(text = { Text("New folder") }, onClick = {
        plus.value = false
        naming.value = Naming.NewFolder(null)
    }, leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) })
    // Only opens the picker; the picked files are not handled in this click.
    DropdownMenuItem(
        text = { Text("Upload file") },
        onClick = {
            plus.value = false
            picker.pickFiles()
        },
        leadingIcon = { Icon(Icons.Default.AddCircle, contentDescription = null) },
    )
}

/**
 * Items for a folder row's own menu, which closes via `folderMenu`.
 */
@Composable
private fun ColumnScope.folderRowMenuItems(
    folder: PlanItem,
    folderMenu: MutableState<Boolean>,
    naming: MutableState<Naming?>,
    removing: MutableState<PlanItem?>,
) {
    // The rename item opens the rename sheet for this folder and closes the menu first.
    DropdownMenuItem(text = { Text("Rename") }, onClick = {
        folderMenu.value = false
        naming.value = Naming.Rename(folder)
    }, leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) })
    // Only records the folder in `removing`; nothing is removed from this click itself.
    DropdownMenuItem(text = { Text("Remove") }, onClick = {
        folderMenu.value = false
        removing.value = folder
    }, leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) })
}

// region Детали
// Строка действий верхнего бара страницы-папки: «+ Новое» и «⋮».

@Composable
private fun RowScope.PageBarActions(
    folder: PlanItem?,
    plusDelegate: MutableState<Boolean>,
    newInDelegate: MutableState<PlanItem?>,
    folderIdDelegate: MutableState<Long>,
    openIdDelegate: MutableState<Long?>,
    picker: PeoplePicker,
    namingDelegate: MutableState<NamingTarget?>,
    folderMenuDelegate: MutableState<Boolean>,
    removingDelegate: MutableState<PlanItem?>,
) {
    // «+ Новое»: заметка, папка или файл.
    var plusMenu by plusDelegate
    // The Box wraps the button and its menu together so the dropdown opens anchored to this button
    // rather than elsewhere in the row.
    Box {
        // Sets the flag only; the dropdown below reads it.
        CircleButton(Icons.Outlined.Add, "Новая заметка, папка или файл") { plusMenu = true }
        // Visibility is kept in the caller's state, so the menu survives recomposition; dismissing
        // only clears the flag.
        DropdownMenu(expanded = plusMenu, onDismissRequest = { plusMenu = false }) {
            // The menu content gets the same holders, so each item can close the menu and then
            // act.
            NewItemMenuContent(
                newInDelegate = newInDelegate,
                folderIdDelegate = folderIdDelegate,
                openIdDelegate = openIdDelegate,
                folder = folder,
                picker = picker,
                plusDelegate = plusDelegate,
                namingDelegate = namingDelegate,
            )
        }
    }
    // ⋮ текущей папки — только когда открыта папка.
    if (folder != null) {
        // Reading the delegate here keeps the open flag outside this function.
        var folderMenu by folderMenuDelegate
        // A second Box anchors the folder menu to its own button.
        Box {
            // The folder menu button shows only when a folder is open.
            CircleButton(Icons.Outlined.MoreVert, "Действия с папкой") { folderMenu = true }
            // Dismissing only clears the flag; no folder action runs.
            DropdownMenu(expanded = folderMenu, onDismissRequest = { folderMenu = false }) {
                // The null check above smart-casts folder, so the menu content receives a non-null
                // folder.
                FolderMenuContent(
                    folder = folder,
                    folderMenuDelegate = folderMenuDelegate,
                    namingDelegate = namingDelegate,
                    removingDelegate = removingDelegate,
                )
            }
        }
    }
}
// endregion
