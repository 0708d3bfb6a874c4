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
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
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
import com.zenmerex.app.ui.plans.ProvidePlanAuthors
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
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import com.zenmerex.app.core.kv.SealedKvItems.Stored
import com.zenmerex.app.core.plans.NoteMarkdown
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

private const val NEW_PREFIX = "new:"

/**
 * The notes screen: the list of notes, and the opened note either beside it on a
 * wide layout or in its place on a narrow one.
 */

@Composable
fun NotesScreen(
    client: HappierClient,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
) = BoxWithConstraints(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
    /** Wide layouts show the note beside the list, narrow ones turn the page. */
    val wide = twoColumns(maxWidth)
    // The width is captured for ListDetail, which splits it between list and detail.
    val width = maxWidth
    val stored by client.plans.items.collectAsState()
    val loaded by client.plans.loaded.collectAsState()
    val waiting by client.plans.waiting.collectAsState()
    val scope = rememberCoroutineScope()
    // Saveable, so the search text survives rotation along with the open note.
    var query by rememberSaveable { mutableStateOf("") }
    /** The opened note's id; a `new:` prefix is a note being created. Survives rotation. */
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // A plain remember, not saveable, so a pending undo is dropped on rotation while the query and
    // the open note survive it.
    val undo = remember { mutableStateOf<Undo?>(null) }
    /** The open folder's id; null is the top level. */
    var folderId by rememberSaveable { mutableStateOf<String?>(null) }
    // The note being moved (the move sheet is up), whether a new folder is being named for it,
    // and a passing notice.
    var moving by remember { mutableStateOf<PlanItem?>(null) }
    var naming by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    val all = remember(stored) { stored.values.map { it.item } }
    val folders = remember(all) { Notes.folderMap(all) }
    val folderList = remember(all) { Notes.folders(all) }
    // A folder that is gone drops the list back to the top level.
    val folder = folderId?.let(folders::get)
    // The shelf is rebuilt only when the items, the query or the folder change, not on every
    // recomposition.
    val shelf = remember(all, query, folderId) { Notes.of(all, query, folderId) }
    // This ignores the query, so it tells "no notes at all" apart from "no notes match". The
    // search field and the empty states depend on that difference.
    val anyNotes = remember(all) { Notes.anything(all) }
    // Read from the system zone on each recomposition. Bylines and the undo message word times
    // relative to this date.
    val today = LocalDate.now(ZoneId.systemDefault())

    // Updates run in this screen's coroutine scope, which is cancelled when the screen leaves
    // composition.
    val save: (String, (PlanItem?) -> PlanItem) -> Unit =
        { id, change -> client.plans.updateSoon(id, scope, change) }
    val remove: (PlanItem) -> Unit = { before ->
        openId = null
        undo.value = Undo(
            "Заметка «${before.title}» удалена", "Вернуть",
            undoTo(client, before, scope),
        )
    }
    /** A note turned into a task: the undo says where the task went and puts the note back. */
    val plan: (PlanItem, PlanItem) -> Unit = { note, task ->
        openId = null
        val where = if (task.at == null) "«Планы» → «Без даты»" else "«Планы», ${PlanTime.words(task, today)}"
        undo.value = Undo(
            "«${task.title}» теперь дело: $where", "Отменить",
            undoTo(client, note, scope),
        )
    }
    /** A note moved into [to] (null — the top level); the undo puts it back. */
    fun moveTo(item: PlanItem, to: String?, title: String? = null) {
        moving = null
        // Moving into the folder it is in does nothing and offers no undo.
        if (item.folder == to) return
        client.plans.updateSoon(item.id, scope) { it?.let { i -> Notes.moved(i, to) } }
        val where = (title ?: to?.let { folders[it]?.title })?.let { "в «$it»" } ?: "в «Заметки»"
        undo.value = Undo("«${item.title}» — $where", "Отменить", {
            client.plans.updateSoon(item.id, scope) { it?.let { i -> Notes.moved(i, item.folder) } }
        })
    }
    /** What the note page can do with a note: save it, remove it, turn it into a plan, move it,
     *  open its folder, or tell something. */
    val actions = NoteActions(save, remove, plan,
        move = { moving = it },
        openFolder = { folderId = it; query = ""; if (!wide) openId = null },
        notice = { notice = it })
    // A notice stays a few seconds.
    notice?.let { LaunchedEffect(it) { kotlinx.coroutines.delay(4_000); notice = null } }

    // On a narrow layout with a note open, back returns to the list.
    BackHandler(openId != null && !wide) { openId = null }
    // Back inside a folder returns to the top level and clears the search.
    BackHandler(openId == null && folderId != null) { folderId = null; query = "" }
    val listBack: (() -> Unit)? = if (folder != null) ({ folderId = null; query = "" }) else onBack

    ProvidePlanAuthors(client) {
        // In this branch both panes are always composed. With no note open, the detail pane shows
        // the invitation to pick one.
        if (wide) {
            ListDetail(
                width,
                Modifier.fillMaxSize(),
                list = { listModifier ->
                    NotesListPage(
                        listBack, { openId = NEW_PREFIX + UUID.randomUUID() }, anyNotes, query,
                        { query = it }, loaded, shelf, today, openId, { openId = it }, waiting, listModifier,
                        folder, folderList, { folderId = it }, notice,
                    )
                },
            ) { detailModifier ->
                NotesPage(client, folders, folderId, today, actions, stored, null, openId, detailModifier)
            }
        } else {
            // The transition's direction follows whether a note is being opened.
            AnimatedContent(
                targetState = openId,
                transitionSpec = { depthTransition(targetState != null) },
                label = "notes",
            ) { id ->
                if (id == null) {
                    NotesListPage(
                        listBack, { openId = NEW_PREFIX + UUID.randomUUID() }, anyNotes, query,
                        { query = it }, loaded, shelf, today, openId, { openId = it }, waiting, Modifier.fillMaxSize(),
                        folder, folderList, { folderId = it }, notice,
                    )
                } else {
                    // A full-screen note page keeps clear of the bars.
                    ClearOfBars {
                        // Only here does the page get a way to close itself: clearing openId turns
                        // back to the list. The wide layout passes null.
                        NotesPage(
                            client, folders, folderId, today, actions, stored, { openId = null }, id, Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
    }

    // The sheet stays up as long as a note is being moved; «Новая папка» names one to move it into.
    moving?.let { item ->
        if (naming) {
            NameSheet("Новая папка", "Создать", "", { Notes.folderNameProblem(it, all) },
                onDismiss = { naming = false },
                onDone = { name ->
                    naming = false
                    val f = Notes.newFolder(name)
                    client.plans.updateSoon(f.id, scope) { f }
                    moveTo(item, f.id, f.title)
                })
        } else {
            MoveSheet(item, folderList, onDismiss = { moving = null }, onMove = { moveTo(item, it) },
                onNewFolder = { naming = true })
        }
    }

    // The undo pill sits at the bottom, lifted by the bars' bottom inset.
    UndoBar(
        undo.value,
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = LocalBarInsets.current.bottom),
        onGone = { undo.value = null },
    )
}

/** One note as a list row. */
@Composable
internal fun NoteRow(n: PlanItem, today: LocalDate, selected: Boolean, onOpen: () -> Unit) {
    // This is null when the time doesn't parse, and the row's byline then gets no time in words.
    val planned = PlanWhen.parse(n.at)
    // Only a note whose time parses gets that time in words in its byline.
    val old = planned?.let { PlanTime.words(n, today) }

    Row(
        Modifier
            .fillMaxWidth()
            // The open note gets a soft primary background.
            .then(if (selected) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)) else Modifier)
            .clickable(role = Role.Button, onClick = onOpen)
            .heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(
            Icons.AutoMirrored.Outlined.StickyNote2,
            Hue.Amber,
        )
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            // Titles stop at two lines in rows; cards allow three.
            AppText(
                n.title,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            PlanByline(n, today, Modifier.padding(top = 2.dp), extra = old)
        }
        // Only pinned notes show the pin icon in a row.
        if (n.pinned) {
            Icon(
                Icons.Outlined.PushPin, contentDescription = "Закреплена",
                Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** A pinned note as a card, with its text under the title. */
@Composable
internal fun NoteCard(n: PlanItem, today: LocalDate, selected: Boolean, modifier: Modifier, onOpen: () -> Unit) {
    CardSurface(
        modifier,
        color = if (selected) lerp(cardColor(), MaterialTheme.colorScheme.primary, 0.12f) else cardColor(),
        onClick = onOpen,
    ) {
        Column(Modifier.padding(start = 14.dp, end = 10.dp, top = 12.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                AppText(
                    n.title,
                    style = MaterialTheme.typography.titleSmall, weight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 3,
                    modifier = Modifier.weight(1f),
                )
                // The pin is drawn unconditionally because only pinned notes become cards.
                Icon(
                    Icons.Outlined.PushPin, contentDescription = "Закреплена",
                    Modifier.padding(start = 4.dp).size(16.dp), tint = MaterialTheme.colorScheme.primary,
                )
            }
            // Text that is null or only whitespace adds nothing below the title.
            n.text?.trim()?.takeIf { it.isNotEmpty() }?.let { text ->
                AppText(
                    text, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis, maxLines = 5,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // The weighted spacer pushes the byline to the bottom of the card. Cards sharing a row
            // then keep their bylines level, and at least 10dp stay between the text and the
            // byline.
            Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
            PlanByline(n, today)
        }
    }
}

/** The opened note's page, or an invitation to pick one when none is open. */
@Composable
private fun NotesPage(
    client: HappierClient,
    folders: Map<String, PlanItem>,
    folderId: String?,
    today: LocalDate,
    actions: NoteActions,
    stored: Map<String, SealedKvItems.Stored<PlanItem>>,
    closeNote: (() -> Unit)?,
    id: String?,
    pageModifier: Modifier,
) {
    // With no note open, only the invitation is shown and no note page is built.
    if (id == null) {
        Box(pageModifier.padding(20.dp), contentAlignment = Alignment.TopStart) {
            EmptyState(
                icon = Icons.AutoMirrored.Outlined.StickyNote2,
                title = "Выберите заметку слева",
                hint = "Или начните новую — кнопкой «+».",
            )
        }
        return
    }

    // A new note's id is "new:" plus a fresh UUID, so stripping the prefix gives an id the store
    // doesn't hold yet. For example, "new:3f2a…" becomes "3f2a…", which makes the item null and
    // opens an empty page under that id.
    val realId = id.removePrefix(NEW_PREFIX)
    // Keyed by the id, so switching notes starts a fresh page.
    key(realId) {
        // A note missing from the store, no longer a note, or archived opens with no item.
        val item = stored[realId]?.item?.takeIf { Notes.isNote(it) && !it.archived }
        // A new note lands in the folder the list is showing.
        NotePage(client, item, realId, item?.folder ?: folderId, folders, today, actions, closeNote, pageModifier)
    }
}

/** The list of notes under a page bar whose button starts a new note. */
@Composable
private fun NotesListPage(
    onBack: (() -> Unit)?,
    create: () -> Unit,
    anyNotes: Boolean,
    query: String,
    setQuery: (String) -> Unit,
    loaded: Boolean,
    shelf: Notes.Shelf,
    today: LocalDate,
    openId: String?,
    openNote: (String) -> Unit,
    waiting: Int,
    listModifier: Modifier,
    folder: PlanItem?,
    folderList: List<Notes.Folder>,
    openFolder: (String) -> Unit,
    notice: String?,
) {
    val list = rememberLazyListState()
    UnderBars(listModifier.statusBarsPadding(), bar = {
        PageBar(folder?.title ?: "Заметки", onBack = onBack) { IconButton({ create() }) { Icon(Icons.Outlined.Add, "Новая заметка") } }
    }) {
        PageList(Modifier.fillMaxSize(), list) {
            // The field also stays while a query is set, so it can still be cleared after the last
            // note is gone.
            if (anyNotes || query.isNotEmpty()) {
                item(key = "search") {
                    AppTextField(
                        query, setQuery,
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        placeholder = { },
                        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                        singleLine = true,
                    )
                }
            }

            // Folders head the unfiltered top level.
            if (folder == null && query.isBlank() && folderList.isNotEmpty()) {
                item(key = "folders") {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        folderList.forEach { f ->
                            FilterChip(
                                selected = false,
                                onClick = { openFolder(f.id) },
                                label = { Text("${f.name} · ${f.count}", style = MaterialTheme.typography.labelMedium) },
                                leadingIcon = { Icon(Icons.Outlined.FolderOpen, null, Modifier.size(16.dp)) },
                            )
                        }
                    }
                }
            }
            notice?.let { item(key = "notice") { Hint(it, Modifier.padding(horizontal = 6.dp, vertical = 8.dp)) } }

            when {
                // Don't flash an empty state while the first sync may still bring them.
                !loaded && !anyNotes -> item(key = "loading") { }
                // Reached only after loading has finished, so this is a real absence of notes.
                !anyNotes -> item(key = "empty") {
                    EmptyState(
                        icon = Icons.AutoMirrored.Outlined.StickyNote2,
                        title = "Заметок пока нет",
                        hint = "Мысли, списки, пароль от Wi-Fi для гостей — всё, что без даты. " +
                            "Или скажите ассистенту: «запиши в заметки, что взять в поездку».",
                        modifier = Modifier.padding(top = 12.dp),
                        actionLabel = "Новая заметка",
                        onAction = create,
                    )
                }
                // Notes exist but this shelf is empty, so only the query removed them all.
                // An open folder with nothing in it, and no search narrowing it.
                folder != null && query.isBlank() && shelf.isEmpty -> item(key = "empty-folder") {
                    EmptyState(
                        icon = Icons.Outlined.FolderOpen,
                        title = "Папка пустая",
                        hint = "Напишите заметку. Ассистент тоже может: «положи билеты в ${folder.title}».",
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
                shelf.isEmpty && query.isNotBlank() -> item(key = "nothing") {
                    EmptyState(
                        icon = Icons.Outlined.Search,
                        title = "Ничего не нашлось",
                        hint = "Нет заметок со словами «${query.trim()}». Попробуйте другие слова.",
                        modifier = Modifier.padding(top = 8.dp),
                        actionLabel = "Очистить поиск",
                        onAction = { setQuery("") },
                    )
                }
                else -> {
                    // Strip the prefix here too, so the highlight compares the same id the page
                    // uses. A note being created matches no row until it appears in the shelf.
                    val chosen = openId?.removePrefix(NEW_PREFIX)
                    if (shelf.pinned.isNotEmpty()) {
                        item(key = "title-pinned") { }
                        // Pinned notes go two to a row.
                        val pinStrips = shelf.pinned.chunked(2)
                        // Each pinned note lands in exactly one pair, so the first id of each pair
                        // is unique among pin rows. Five pins give three rows, the last holding
                        // one note. The "pin-" prefix keeps these keys apart from the plain
                        // note-id keys of the rows below.
                        itemsIndexed(pinStrips, key = { _, pair -> "pin-${pair.first().id}" }) { _, row ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                for (n in row) {
                                    NoteCard(
                                        n, today, selected = chosen == n.id,
                                        Modifier.weight(1f).heightIn(min = 110.dp),
                                    ) { openNote(n.id) }
                                }
                                // A lone pin still takes only half the row.
                                if (row.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                    if (shelf.rest.isNotEmpty()) {
                        // The "rest" header appears only when there is a pinned section to
                        // separate from. Otherwise a plain gap takes its place.
                        if (shelf.pinned.isNotEmpty()) {
                            item(key = "title-rest") { }
                        } else {
                            item(key = "gap-rest") { }
                        }
                        // Rows are keyed by note id, so a row keeps its state when the list
                        // reorders or filters.
                        itemsIndexed(shelf.rest, key = { _, n -> n.id }) { _, n ->
                            NoteRow(n, today, selected = chosen == n.id) { openNote(n.id) }
                        }
                    }
                }
            }

            // How many the search kept — so a filter that removed rows says so.
            if (anyNotes && query.isNotBlank()) {
                // Shown only for a non-blank query, since an unfiltered list needs no count.
                item(key = "count") {
                    Hint(
                        "Нашлось: ${shelf.size}",
                        Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                    )
                }
            }

            // Edits still waiting for a connection.
            if (waiting > 0) {
                // Shown only while some edits are still queued; at zero the hint disappears.
                item(key = "waiting") {
                    Hint("Изменений ждут связи: $waiting — уйдут сами")
                }
            }
        }
    }
}
