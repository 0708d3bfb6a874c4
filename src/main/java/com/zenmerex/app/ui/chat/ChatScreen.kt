/*
 * Builds the screen of one agent chat from the client's flows: the session, its transcript, the
 * send queue and the scheduled messages are merged into one item list and shown newest-first in a
 * reversed LazyColumn, between the top bar, banners and the composer. Flags that rows, sheets and
 * dialogs share are held in ChatScreenUi and in MutableStates remembered per controller, so a new
 * controller starts from fresh state. While the workspace is open it replaces the whole screen and
 * the function returns early. Sheets and dialogs are composed after the main column, outside it,
 * and read the same shared flags.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.TimelineGrouping
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.ChatFind
import com.zenmerex.app.core.sync.ChatFindSource
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.workspace.WorkspaceScreen
import com.zenmerex.app.core.sync.Transcript
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.LocalTalkHost
import com.zenmerex.app.ui.emoji.EmojiKeyboardState
import com.zenmerex.app.ui.files.ChatFileHost
import com.zenmerex.app.ui.files.FileContext
import com.zenmerex.app.ui.files.rememberAgentMessageContents
import com.zenmerex.app.ui.games.GamesBar
import com.zenmerex.app.ui.memory.LocalMemoryNav
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.core.model.Replies
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The screen of one agent chat: its transcript, the agent's permission requests and questions,
 * the composer, forwarding, find in chat, the navigator, export and the workspace. [controller] holds the chat's draft and
 * actions; a new chat's controller has no session until its first message starts one.
 * [onNavigateToSource] replaces [onOpenSession] where a host names the callback so.
 */
@Composable
fun ChatScreen(
    client: HappierClient,
    controller: ChatController,
    prefs: AppPrefs,
    onBack: (() -> Unit)? = null,
    onOpenSession: (String) -> Unit = {},
    onMenu: (() -> Unit)? = null,
    toolHost: ChatScreenHost? = null,
    onNavigateToSource: ((String) -> Unit)? = null,
) {
    // The named callback wins when a host gives it; otherwise onOpenSession is used, and its
    // default does nothing.
    val openSession = onNavigateToSource ?: onOpenSession
    val scope = rememberCoroutineScope()
    // Keyed on the controller, so another chat gets a fresh ChatScreenUi and no open sheet or drop
    // hover carries over to it.
    val ui = remember(controller) { ChatScreenUi() }
    val snackbar = remember { SnackbarHostState() }
    val platform = rememberChatPlatform(controller)
    val sessionId = controller.sessionId.collectAsState()
    // A null id means a new chat with no session yet; reading, paging, find, the workspace and the
    // request cards are all skipped while it stays null.
    val sid = sessionId.value
    val sessions = client.sessions.collectAsState()
    val machines = client.machines.collectAsState()
    val accountSettings = client.accountSettings.collectAsState()
    val accountsState = client.accounts.state.collectAsState()
    val session = sid?.let { sessions.value[it] }
    // Keyed on client and id; with no id the flow holds an empty Transcript, so rows below is
    // empty.
    val transcript by remember(client, sid) { sid?.let { client.transcript(it) } ?: MutableStateFlow(Transcript()) }.collectAsState()
    val shown = transcript.shown
    // Sorted ascending by seq and recomputed only when the rows map changes; for example, seqs 5,
    // 3, 9 become 3, 5, 9.
    val rows = remember(shown.rows) { shown.rows.values.sortedBy { it.seq } }
    // A session that is unknown, or whose isWorking is false, counts as idle; this drives the stop
    // button and the composer's busy flag.
    val live = session?.isWorking == true
    // The live flag is a key, so the same rows are normalized again when the agent starts or
    // stops.
    val normalized = remember(rows, live) { ChatNormalizer.normalize(rows, live) }
    val outgoing by controller.outgoing.collectAsState()
    val pending by remember(client, sid) { sid?.let { client.pending(it) } ?: MutableStateFlow(emptyList()) }.collectAsState()
    val scheduledHere = remember(client, sid) { sid?.let { client.scheduled(it) } ?: MutableStateFlow(emptyList()) }.collectAsState()
    // The localIds that have already reached the transcript; both the item list and the scheduled
    // list are filtered against them by localId.
    val committed = remember(rows) { rows.mapNotNull { it.localId }.toSet() }
    // Pending localIds are passed as a set, and the list is rebuilt when any one of the four
    // inputs changes.
    val items = remember(normalized, outgoing, pending, committed) {
        buildChatItems(normalized, outgoing, pending.map { it.localId }.toSet(), committed)
    }
    // The list is laid out in reverse, so index 0 sits at the bottom; the newest item must
    // therefore come first, and asReversed gives that order as a view of items without copying it.
    val reversed = remember(items) { items.asReversed() }
    // The scheduled messages still to go out, under the transcript: the last to go out at the bottom.
    val scheduled = remember(scheduledHere.value, committed, pending) {
        // Filtered against both committed and pending localIds, then reversed to match the
        // reversed layout.
        ScheduledItem.visible(scheduledHere.value, committed, pending.map { it.localId }.toSet()).asReversed()
    }
    // Suspend work started earlier, such as scrolls and jumps, reads the current list through this
    // state instead of the one it captured at launch.
    val latestReversed = rememberUpdatedState(reversed)
    // The rows the list holds ahead of the transcript's.
    val latestHead = rememberUpdatedState(scheduled.size + if (toolHost?.header != null) 1 else 0)
    val listState = chatListState()
    val userScrolled = remember(controller) { mutableStateOf(false) }
    val highlightKey = remember(controller) { mutableStateOf<String?>(null) }
    // Follows the bottom using the last item's key, the outgoing localIds, a map from row id to
    // seq for rows that carry a localId, and the transcript's maxSeq.
    val bottomFollow = rememberChatBottomFollow(
        listState, sid, items.lastOrNull()?.key, outgoing.map { it.localId }.toSet(),
        rows.filter { it.localId != null }.associate { it.id to it.seq }, shown.maxSeq,
    )
    // False while the session is unknown.
    val assistantChat = session?.let { Assistants.isAssistant(it) } == true
    // The default name is used when the controller gives none; it also names agent rows, replies
    // and search hits.
    val agentName = controller.agentName ?: "Агент"
    val account = remember(client) { AccountRef.fromCredentials(client.creds) }
    // A new chat is identified by the id "new"; the kind is Assistant or Work according to
    // assistantChat.
    val displayChat = remember(account, sid, assistantChat) {
        ChatRef(account, if (assistantChat) ChatKind.Assistant else ChatKind.Work, sid ?: "new")
    }
    // Without a toolHost, the default host counts the screen as always visible and history as
    // always ready, marks the chat read through client.setReadState, and routes the mic through
    // onMicPressed with startDictation.
    val host = toolHost ?: remember(controller) {
        ChatScreenHost(
            onScreen = { true },
            historyReady = { _, _, _ -> true },
            onRead = { id, _ -> client.setReadState(id, true) },
            onMic = { controller.onMicPressed(controller::startDictation) },
        )
    }
    val fileCtx = remember(session?.machineId, session?.path, machines.value) {
        // The home directory is looked up in the machines map for the session's machine and is
        // null when that machine is not listed.
        FileContext(session?.machineId, sid, session?.path, session?.machineId?.let { machines.value[it]?.homeDir })
    }
    val messageContents = rememberAgentMessageContents(client, sid, items, rows, fileCtx, agentName)
    val mediaFiles = remember(controller) { controller.env.remoteFiles() }
    // Idle when the controller has no speaker state.
    val speakingNow = controller.speakerState?.collectAsState()?.value ?: Speaker.State.Idle

    // Notes, scheduled sends and words for the vocabulary go to the snackbar.
    LaunchedEffect(controller) { controller.notices.collect(ChatScreenBodySnackbarEmitter(snackbar)) }
    LaunchedEffect(controller) { controller.scheduledSends.collect(ChatScreenBodyScheduledEmitter(snackbar, controller)) }
    LaunchedEffect(controller) { controller.newWords.collect(ChatScreenBodyWordsEmitter(snackbar, controller)) }
    // An object used only for its identity; the same instance goes to jumpToMessage and to
    // loadOlder as reader for as long as the controller stays.
    val reader = remember(controller) { Any() }
    // Wraps the top-level scrollToKey with this screen's list state, so callers pass only a key
    // and get back its Boolean result.
    val scrollToKey: suspend (String) -> Boolean = { key ->
        scrollToKey(bottomFollow, listState, latestReversed, userScrolled, latestHead, highlightKey, key)
    }
    val jumpTarget = controller.jumpTo.collectAsState()
    // A new jump target cancels the previous run and starts a fresh one.
    LaunchedEffect(jumpTarget.value) {
        jumpToMessage(bottomFollow, client, reader, controller, jumpTarget, sessionId, latestReversed, scrollToKey)
    }

    // Find in chat: the search bar over the transcript, and the navigator sheet.
    val find = remember(client, sid) { sid?.let { ChatFind(scope, source = ChatFindSource(client, it)) } }
    // Closes the ChatFind whenever client or id changes, or when the screen leaves, because both
    // the remember and this effect are keyed on find.
    DisposableEffect(find) { onDispose { find?.close() } }
    val search = remember(find) { find?.let { ChatSearchUi(it) } }
    // The search bar moves to the hit at once; the scroll to it then runs in the screen's scope.
    val onShowHit: (ChatFind.Hit) -> Unit = { hit ->
        search?.show(hit)
        scope.launch {
            jumpToHit(controller, hit, latestReversed, bottomFollow, listState, userScrolled, latestHead, highlightKey)
        }
    }

    if (sid != null) {
        // Only a chat with a session is read or paged; host.onScreen() is evaluated again on each
        // recomposition.
        ReadVisibleChat(
            client, session, listState, items.lastOrNull()?.key, shown.loaded, host.onScreen(),
            windowOnScreen = com.zenmerex.app.ui.shell.LocalWindowOnScreen.current,
            wholeTail = host.wholeTail, onRead = host.onRead, onReadPending = host.onReadPending,
        )
        // The lambda reads the client's transcript afresh on every call, not the shown value
        // captured in this composition.
        OlderPagesAtTop(listState, sid, { client.transcript(sid).value.shown }, shown.hasMoreOlder) {
            client.loadOlder(sid, reader = reader)
        }
    }
    // Recomputed only when items change; the current agentBubbles pref is read at that point.
    val runs = remember(items) { BubbleRuns.of(items, prefs.agentBubbles) }
    val selecting = remember(controller) { mutableStateOf<Set<String>>(emptySet()) }
    val choosingMode = remember(controller) { mutableStateOf(false) }
    // Given lambdas, not values, so drag selection always reads the current keys and selection.
    val dragSelect = rememberDragSelect(listState, { items.map { it.key } }, { selecting.value }) { selecting.value = it }
    val forgetting = remember(controller) { mutableStateOf<ChatForget.Ask?>(null) }
    val forwarding = remember(controller) { mutableStateOf<ForwardRef?>(null) }
    val workspaceOpen = remember(controller) { mutableStateOf(false) }
    val scheduleOpen = remember(controller) { mutableStateOf(false) }
    val appearReady = remember(controller) { mutableStateOf(false) }
    // Becomes true the first time the transcript reports loaded; nothing in this function sets it
    // back.
    LaunchedEffect(shown.loaded) { if (shown.loaded) appearReady.value = true }
    // A plain set, not state: adding a key to it causes no recomposition.
    val seenKeys = remember(controller) { mutableSetOf<String>() }
    val reactionEmoji = remember(prefs) { EmojiKeyboardState(prefs, open = false, reactions = true) }
    val shownRows = remember(rows) { rows.associateBy { it.id } }
    val lastKeyOfRow = remember(items) { lastKeyOfRow(items) }
    val reactionsByRow = remember(rows) { reactionsByRow(rows) }
    val buttonsByRow = remember(rows, normalized) { buttonsByRow(rows, normalized) }
    val memoryTrace = remember(accountSettings.value) { MemoryTraces.settingsOf(accountSettings.value) }
    val memoryNav = LocalMemoryNav.current
    // Does nothing when there is no session, the session has no avatar key, or no memory
    // navigation is provided.
    val openMemory: () -> Unit = { session?.let(Assistants::avatarKey)?.let { key -> memoryNav?.openMap(key) } }
    val genImages = remember(controller) { mutableStateOf(emptyList<HappierClient.FsEntry>()) }
    // Read on each recomposition; rows compare their days against it for the day labels.
    val today = System.currentTimeMillis()

    // The workspace takes the whole screen, and the return skips everything below, including
    // sheets and dialogs, until it is closed.
    if (workspaceOpen.value && session != null) {
        WorkspaceScreen(client, session, onBack = { workspaceOpen.value = false }) { path ->
            val t = controller.text.value.text
            // A picked path replaces a blank draft or is appended after a space; for example,
            // draft "see" with path "/a/b" becomes "see /a/b".
            controller.setText(androidx.compose.ui.text.input.TextFieldValue(if (t.isBlank()) path else "$t $path"))
            workspaceOpen.value = false
        }
        return
    }
    val chatStyle = LocalChatStyle.current
    val talkHost = LocalTalkHost.current
    // Wraps the whole chat so file notices from any row reach this screen's snackbar.
    ChatFileHost(displayChat, prefs, fileCtx, onNotice = { n -> scope.launch { snackbar.showSnackbar(n) } }) {
    // Rows below read the chat style with this chat's agent name in place.
    CompositionLocalProvider(LocalChatStyle provides chatStyle.copy(agentName = agentName)) {
    Column(Modifier.fillMaxSize()) {
        // An action appears only when its lambda is non-null: search and the navigator need find,
        // export needs a session, and the workspace needs a machine id.
        ChatScreenTopBar(
            title = session?.title ?: "Новый чат",
            subtitle = session?.let { s -> s.machineId?.let { machines.value[it]?.host } },
            onBack = onBack,
            onMenu = onMenu,
            working = live,
            onSearch = search?.let { s -> { if (s.open) s.close(stop = false) else s.start() } },
            onNavigator = find?.let { { ui.navigatorOpen = true } },
            onExport = session?.let { { ui.exportOpen = true } },
            onWorkspace = session?.machineId?.let { { workspaceOpen.value = true } },
            onStop = { controller.stopAgent() },
            onTalk = if (controller.canTalk) ({ controller.startTalk(talkHost) }) else null,
        )
        if (search != null && search.open) {
            ChatSearchBar(search, onShowHit) { search.close() }
        }
        if (session != null) {
            // Built again on each composition, so it always holds the current session.
            val resume = ChatResumeSession(session, client, controller)
            StatusBanner(
                client.connection.collectAsState().value, session, session.machineId?.let { machines.value[it]?.active }, null,
                onTake = {}, onResume = resume, onTakeOver = { scope.launch { resume() } },
                onTakeControl = { controller.act("") { c, id -> takeControl(c, id) } },
                onUnarchive = { controller.act("") { c, id -> c.archive(id, unarchive = true) } },
                assistantName = agentName.takeIf { assistantChat },
            )
        }
        // Shown only before the first message has created a session.
        if (sid == null) NewChatLaunchBar(client, controller)
        if (assistantChat) session?.let(Assistants::avatarKey)?.let { GamesBar(client, it) }
        // Weight 1 gives the list all the height left between the banners and the composer; a drag
        // over it sets ui.dropHover, which draws the overlay.
        Box(Modifier.weight(1f).fillMaxWidth().chatFileDrop(controller) { ui.dropHover = it }) {
            // Because of reverseLayout, the first items added sit lowest: the header at the very
            // bottom, then the scheduled rows, then the transcript from newest upward.
            LazyColumn(state = listState, reverseLayout = true, modifier = Modifier.fillMaxSize()) {
                toolHost?.header?.let { header -> item(key = "header") { Column(content = header) } }
                val scheduledRow = ScheduledItemContent(scheduled, controller, ui)
                // Each scheduled row is keyed by its localId with a prefix, so it keeps its key as
                // the list changes.
                items(scheduled.size, key = ScheduledItemKeyByIndex({ "scheduled-" + it.localId }, scheduled)) { scheduledRow(this, it) }
                // Keyed by item key, so the scroll position and per-item state follow their items
                // as new ones arrive at the bottom.
                items(reversed, key = { it.key }) { item ->
                    ChatScreenRow(
                        item = item,
                        look = runs[item.key],
                        today = today,
                        highlighted = item.key == highlightKey.value,
                        onReply = replyRefOf(item, messageContents, agentName)?.let { ref -> { controller.replyTo(ref) } },
                    ) {
                        // Only selectable items indent, and only in choosing mode; the indent
                        // animates between 0 and 40 dp.
                        val pickable = choosingMode.value && item.chatScreenBodySelectable()
                        val indent = animateDpAsState(if (pickable) 40.dp else 0.dp, label = "select")
                        // ChatItemContent returns a composable that the trailing call invokes at
                        // once; the selection argument is null outside choosing mode.
                        ChatItemContent(
                            dragSelect, item, pickable, if (choosingMode.value) selecting.value else null, selecting, indent,
                            messageContents, openSession, false, rememberUpdatedState(sid ?: ""), client, items,
                            forgetting, session, agentName,
                            { replyRefOf(item, messageContents, agentName)?.let(controller::replyTo) },
                            { question -> replyRefOf(item, messageContents, agentName)?.let { controller.replyTo(it); controller.setText(androidx.compose.ui.text.input.TextFieldValue(question)) } },
                            forwarding, controller, session?.title ?: agentName,
                            { choosingMode.value = true; selecting.value = setOf(item.key) },
                            runs[item.key]?.group ?: BubbleGroup(),
                            messageContents?.shown(item.key),
                            mediaFiles, assistantChat, latestReversed, scope, bottomFollow, userScrolled, latestHead,
                            listState, highlightKey, openSession, sessions, accountSettings, machines,
                            memoryTrace.on, memoryTrace, emptyMap(), openMemory,
                            emptyMap(), reactionsByRow, reactionEmoji, agentName, lastKeyOfRow, shownRows, ui, seenKeys,
                            appearReady, prefs, snackbar, workspaceOpen, null, displayChat, host, buttonsByRow,
                            speakingNow, scheduleOpen, scheduledHere, accountsState, genImages,
                        )()
                    }
                }
            }
            // The hit list lies over the transcript only while search is open and its list is
            // shown; a hit with no sender name is labelled as the user's own when it is theirs,
            // and otherwise with the agent's name.
            if (search != null && search.open && search.listShown) {
                ChatSearchList(search, { hit -> FoundLook(hit.fromName ?: if (hit.mine) "Вы" else agentName, null) {} }, onShowHit)
            }
            // Placed inside the list's Box, so snackbars appear at its bottom, above the request
            // cards and the composer.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
            ui.dropHover?.let { FileDropOverlay(it) }
        }
        // Requests are drawn between the list and the composer, so they stay visible while the
        // transcript scrolls.
        ChatScreenRequests(client, controller, session)
        Composer(
            controller = controller,
            busy = live,
            pendingCount = pending.size,
            enterToSend = prefs.enterToSend,
            onAttach = platform::pickFiles,
            onMic = host.onMic ?: { controller.startDictation() },
            onOpenQueue = { ui.queueOpen = true },
            onPasteFiles = platform::pasteFromClipboard,
            inputFocus = host.inputFocus,
        )
    }
    }
    }

    // The navigator closes before jumping, so the list is visible when it scrolls to the hit.
    if (ui.navigatorOpen && find != null) {
        NavigatorSheet(find, agentName, onJump = { hit -> ui.navigatorOpen = false; onShowHit(hit) }, onDismiss = { ui.navigatorOpen = false })
    }
    // Shown only while the queue has entries; the effect below also clears the flag once it
    // empties, so the sheet does not reopen by itself when new entries arrive.
    if (ui.queueOpen && pending.isNotEmpty()) {
        PendingQueueSheet(pending, controller, onDismiss = { ui.queueOpen = false })
    }
    LaunchedEffect(pending.isEmpty()) { if (pending.isEmpty()) ui.queueOpen = false }
    ui.editingScheduled?.let { s -> EditScheduledDialog(s, controller, onDismiss = { ui.editingScheduled = null }) }
    ui.removingScheduled?.let { s -> RemoveScheduledDialog(s, controller, onDismiss = { ui.removingScheduled = null }) }
    // The queue and the scheduled messages as they stand when the chat opens (after a restart nothing has told of them yet).
    LaunchedEffect(client, sid) { sid?.let { runCatching { client.refreshPending(it) }; runCatching { client.refreshScheduled(it) } } }
    // Open while a forward ref is set; dismissing clears it.
    forwarding.value?.let { ref -> ForwardSheet(client, sid, ref, onDismiss = { forwarding.value = null }, scope = scope) }
    if (ui.exportOpen && session != null) {
        ExportSheet(
            busy = ui.exporting,
            onExport = { opts, action ->
                scope.launch {
                    // A session with no agent kind is exported as Claude.
                    exportChat(ui, client, session, account, fileCtx, session.agent ?: AgentKind.Claude, opts, action, platform, controller)
                }
            },
            onDismiss = { ui.exportOpen = false },
            canShare = platform.canShareExport,
        )
    }
}

/** The chat's title bar: back, the title and the chat's actions. */
@Composable
private fun ChatScreenTopBar(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)?,
    onMenu: (() -> Unit)?,
    working: Boolean,
    onSearch: (() -> Unit)?,
    onNavigator: (() -> Unit)?,
    onExport: (() -> Unit)?,
    onWorkspace: (() -> Unit)?,
    onStop: () -> Unit,
    onTalk: (() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onMenu != null) IconButton(onClick = onMenu) { Icon(Icons.Outlined.Menu, "Меню") }
        if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") }
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            AppText(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let {
                AppText(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
        // Stop is offered only while the agent is working, ahead of the other actions.
        if (working) IconButton(onClick = onStop) { Icon(Icons.Outlined.Stop, "Остановить агента") }
        onTalk?.let { IconButton(onClick = it) { ComposableSingletonsChatScreenKt.graphicEqSpeakIcon() } }
        onSearch?.let { IconButton(onClick = it) { Icon(Icons.Outlined.Search, "Поиск") } }
        onNavigator?.let { IconButton(onClick = it) { Icon(Icons.Outlined.FormatListNumbered, "Навигатор") } }
        onExport?.let { IconButton(onClick = it) { Icon(Icons.Outlined.IosShare, "Экспорт в Markdown") } }
        onWorkspace?.let { IconButton(onClick = it) { Icon(Icons.Outlined.FolderOpen, "Рабочая папка") } }
    }
}

/** One row of the transcript: its day, the highlight and the swipe that replies to it. */
@Composable
private fun ChatScreenRow(
    item: ChatItem,
    look: BubbleRuns.Look?,
    today: Long,
    highlighted: Boolean,
    onReply: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // The highlight fades to the primary container color at 0.55 alpha and back to transparent
    // when the key moves on.
    val tint by animateColorAsState(
        if (highlighted) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f) else Color.Transparent,
        label = "hl",
    )
    Column {
        // The day pill is drawn above the message inside the row, only when its look carries a
        // day.
        look?.day?.let { DayPill(TimelineGrouping.dayLabel(it, today)) }
        // The tint covers the full width behind the row's content.
        SwipeToReply(onReply, Modifier.fillMaxWidth().background(tint).hoverReply(onReply)) { content() }
    }
}

/**
 * The agent's open requests: a question card for each question, the permission bar for the
 * rest. Answers go to the agent through the client.
 */
@Composable
private fun ChatScreenRequests(client: HappierClient, controller: ChatController, session: com.zenmerex.app.core.model.SessionInfo?) {
    // Nothing is drawn for a new chat or while there are no requests.
    val s = session ?: return
    val requests = s.permissionRequests
    if (requests.isEmpty()) return
    // Partition keeps the original order within each group: every question gets its own card, and
    // all other requests share one bar.
    val (questions, asks) = requests.partition { it.isQuestion }
    questions.forEach { req ->
        QuestionCard(
            req,
            onAnswer = { answers -> controller.answerQuestion(req, answers) },
            onFeedback = { text -> controller.denyPermission(req, text) },
            onDeny = { controller.denyPermission(req, null) },
        )
    }
    if (asks.isNotEmpty()) {
        PermissionBar(
            asks,
            PermissionAnswers(
                allow = { req, done -> controller.allowPermission(req, inChat = false, done) },
                allowInChat = { req, done -> controller.allowPermission(req, inChat = true, done) },
                deny = { req, why, done -> controller.denyPermission(req, why, done) },
            ),
        )
    }
}

/** The quote a reply to [item] carries, or null when it can't be replied to. */
internal fun replyRefOf(item: ChatItem, contents: com.zenmerex.app.core.model.SessionMessageContents?, agentName: String): ReplyRef? = when (item) {
    is ChatItem.User -> item.takeIf { it.state == null }?.let {
        // Only a user message with no state can be quoted; with no sender it is named as the
        // user's own and flagged true. The quote prefers the contents' excerpt and otherwise falls
        // back to an excerpt of the text.
        ReplyRef(it.key, it.seq, it.localId, it.from?.name ?: "Вы", contents?.replyExcerpt(it.key) ?: Replies.excerpt(it.text), it.from == null)
    }
    is ChatItem.AgentText -> item.takeIf { it.rejection == null }?.let {
        // An agent text that is a rejection cannot be quoted; the ref uses the row id when there
        // is one, otherwise the item key, and carries no localId.
        ReplyRef(it.rowId ?: it.key, it.seq, null, agentName, contents?.replyExcerpt(it.key) ?: Replies.excerpt(it.text), false)
    }
    else -> null
}
