package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.ConfirmRemoveSheet
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.Undo
import com.zenmerex.app.ui.common.UndoBar
import com.zenmerex.app.ui.common.twoColumns
import com.zenmerex.app.ui.people.rememberPeoplePicker
import com.zenmerex.app.ui.plans.ProvidePlanAuthors
import com.zenmerex.app.ui.settings.rememberSettingsPlatform

import java.time.LocalDate
import java.time.ZoneId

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
  val wide = twoColumns(boxScope.maxWidth)
  val screenWidth = boxScope.maxWidth
  val items by client.plans.items.collectAsState()
  val loaded by client.plans.loaded.collectAsState()
  val waiting by client.plans.waiting.collectAsState()
  val scope = rememberCoroutineScope()
  // Survives rotation and process death.
  var folderId by rememberSaveable { mutableStateOf<String?>(null) }
  var openId by rememberSaveable { mutableStateOf<String?>(null) }
  var query by rememberSaveable { mutableStateOf("") }
  var newIn by rememberSaveable { mutableStateOf<String?>(null) }
  // These use plain remember, so undo, notices, menus and open sheets are lost on rotation, while
  // folder, open item, query and pending new-folder target survive.
  var undo by remember { mutableStateOf<Undo?>(null) }
  var notice by remember { mutableStateOf<String?>(null) }
  var plus by remember { mutableStateOf(false) }
  var folderMenu by remember { mutableStateOf(false) }
  var naming by remember { mutableStateOf<Naming?>(null) }
  var removing by remember { mutableStateOf<PlanItem?>(null) }
  var moving by remember { mutableStateOf<PlanItem?>(null) }
  var viewing by remember { mutableStateOf<List<PlanItem>?>(null) }
  var putting by remember { mutableStateOf<List<PlanItem>>(emptyList()) }
  // The list is rebuilt only when the items map changes. The folder map and list key on it, so
  // both recompute together and stay consistent.
  val all = remember(items) { items.values.map { it.item } }
  val folders = remember(all) { Notes.folderMap(all) }
  val folderList = remember(all) { Notes.folders(all) }
  // Null both when no folder is chosen and when the chosen id is not in the current folder map.
  val folder = folderId?.let(folders::get)
  // A folder whose items vanished — sync moved or removed it — drops us to the list. Only once sync
  // has loaded, though: before the first load a real folder that is not here yet would look missing too.
  LaunchedEffect(folderId, folder) {
    if (loaded && folderId != null && folder == null) folderId = null
  }
  // Recomputed on any change to items, query or folder, so the shown shelf always reflects the
  // active filter.
  val shelf = remember(all, query, folderId) { Notes.of(all, query, folderId) }
  val anything = remember(all) { Notes.anything(all) }
  // Local zone: the calendar day the user sees.
  val today = LocalDate.now(ZoneId.systemDefault())
  val sharing = rememberSettingsPlatform()
  val picker = rememberPeoplePicker { list, file -> attachPhotos(client, scope, folderId, putting, notice, list, file) }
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
  fun close() {
    openId = null
  }
  // In the two-column layout the open item stays open on back. Neither handler here is enabled
  // then, so back goes to the outer handler.
  BackHandler(enabled = !wide && openId != null) { close() }
  // Back inside a folder returns to the folder list and clears the search.
  BackHandler(enabled = openId == null && folderId != null) { folderId = null; query = "" }

  ProvidePlanAuthors(client) {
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
    null -> {}
    is Naming.Rename -> {
      // Starts from the existing title; the new-folder sheet starts blank.
      val onRenameChange = { text: String -> onRenameChanged(all, current, text) }
      val onRenameDone = { text: String -> onRenameCommitted(client, current, scope, naming, text) }
      NameSheet(
        "Переименовать папку", "Сохранить", current.folder.title,
        onRenameChange,
        onDismiss = { naming = null },
        onDone = onRenameDone,
      )
    }
    is Naming.NewFolder -> {
      val onNameChange = { text: String -> onNameChanged(all, text) }
      val onNameSubmit = { text: String -> onNameSubmitted(client, scope, current, naming, moving, folders, undo, query, folderId, text) }
      NameSheet("Новая папка", "Создать", "", onNameChange, onDismiss = { naming = null }, onDone = onNameSubmit)
    }
    is Naming.File -> {
      val onFileRenameDone = { text: String -> onFileRenameCommitted(client, current, scope, naming, text) }
      val onFileRenameChange = { text: String -> validateFileName(text) }
      NameSheet(
        "Переименовать файл", "Сохранить", current.file.title,
        onFileRenameChange,
        guard = "Название файла",
        onDismiss = { naming = null },
        onDone = onFileRenameDone,
      )
    }
  }

  removing?.let { folder ->
    val held = folderList.firstOrNull { it.id == folder.id }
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
