package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.UnreadCounter
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.achievements.AchievementNav
import com.zenmerex.app.ui.apps.appsMark
import com.zenmerex.app.ui.assistants.AssistantFacesSync
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.LocalChatStatus
import com.zenmerex.app.ui.LocalTalkHost
import com.zenmerex.app.ui.OnScreen
import com.zenmerex.app.ui.ScreenName
import com.zenmerex.app.ui.windowClass
import com.zenmerex.app.ui.games.LocalOpenGame
import com.zenmerex.app.ui.memory.LocalMemoryNav
import com.zenmerex.app.ui.memory.MemoryNav
import com.zenmerex.app.ui.movies.FilmCards
import com.zenmerex.app.ui.movies.LocalFilmCards
import com.zenmerex.app.ui.sessions.rememberInboxModel
import com.zenmerex.app.ui.settings.SettingsRequest
import com.zenmerex.app.ui.tasks.LocalOpenTask
import com.zenmerex.app.ui.tasks.LocalTasks
import com.zenmerex.app.ui.tasks.TaskBook
import com.zenmerex.app.ui.tasks.TaskCard
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull

@Composable
private fun AppShellContent(
    prefs: AppPrefs,
    client: HappierClient,
    registry: ChatRegistry,
    inbox: ShellInbox,
    onLogout: () -> Unit,
    servers: Servers?,
    onLeave: (() -> Unit)?,
    systemBack: Boolean,
) {
    val wide = windowClass().panes

    // Once the shell has been wide, tabs keep following the panes.
    val wasWide = remember { BooleanArray(1) }
    // A plain array rather than state, so setting it during composition causes no recomposition.
    // Once set to true it stays true for the life of this composition, even if the window narrows
    // again.
    if (wide) wasWide[0] = true
    val tabsFollow = wasWide[0]
    val talkHost = LocalTalkHost.current
    val profileRequests = inbox.assistantProfile
    AssistantFacesSync(client)

    // The last-open session is remembered per account.
    val active = servers?.activeId?.value.orEmpty()
    val lastKey = if (active.isEmpty()) "__lastSession" else "__lastSession_$active"
    var currentKey by remember {
        // Lookup order is the account key, then the shared key, then "new". A blank stored value
        // counts as missing.
        mutableStateOf(prefs.draft(lastKey).ifBlank { prefs.draft("__lastSession") }.ifBlank { "new" })
    }

    // Panel visibility is mirrored with the inbox flow in both directions.
    var panelVisible by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { inbox.panelVisible.collect { panelVisible = it } }
    LaunchedEffect(panelVisible) { inbox.panelVisible.value = panelVisible }

    var screen by remember { mutableStateOf(Screen.Chat) }
    var plansRequest by remember { mutableStateOf<Int?>(null) }
    var gameToOpen by remember { mutableStateOf<Pair<String, Long>?>(null) }
    var filmToOpen by remember { mutableStateOf<FilmLinks.Link?>(null) }
    val sessions by client.sessions.collectAsState()
    val assistantSettings by client.accountSettings.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()

    // Restored from the saved draft so each launch reopens the last space.
    var space by remember { mutableStateOf(Space.of(prefs.draft("__space"))) }
    LaunchedEffect(space) { prefs.setDraft("__space", space.name) }
    var chatOpen by remember { mutableStateOf(false) }

    // Hide the keyboard whenever the shown space, screen or chat changes.
    val shellKeyboard = LocalSoftwareKeyboardController.current
    var shellShown by remember { mutableStateOf<Triple<Space, Screen, Boolean>?>(null) }
    LaunchedEffect(space, screen, chatOpen) {
        val now = Triple(space, screen, chatOpen)
        // The first run only records the state, so the keyboard is not hidden when the shell first
        // appears.
        if (shellShown != null && shellShown != now) shellKeyboard?.hide()
        shellShown = now
    }

    // The open people/assistant chats are kept in prefs, restored only on wide screens.
    var peopleKey by remember { mutableStateOf(if (wide) prefs.draft("__openPeopleChat").ifBlank { null } else null) }
    var assistantKey by remember { mutableStateOf(if (wide) prefs.draft("__openAssistantChat").ifBlank { null } else null) }
    LaunchedEffect(peopleKey) { prefs.setDraft("__openPeopleChat", peopleKey.orEmpty()) }
    LaunchedEffect(assistantKey) { prefs.setDraft("__openAssistantChat", assistantKey.orEmpty()) }

    var fromMenu by remember { mutableStateOf(false) }
    var settingsStart by remember { mutableStateOf<String?>(null) }
    var settingsSection by remember { mutableStateOf(prefs.draft("__settingsSection").ifBlank { "Appearance" }) }
    LaunchedEffect(settingsSection) { prefs.setDraft("__settingsSection", settingsSection) }

    val historyAsks by UpdateCenter.history.collectAsState()
    // Snapshot taken once, so only changelog requests made after this composition started open
    // Settings.
    val historyAsked = remember { historyAsks }
    var canInvite by remember(client) { mutableStateOf(false) }
    // Any failure, or a null result from invites(), leaves inviting off.
    LaunchedEffect(client) { canInvite = runCatching { client.invites() != null }.getOrDefault(false) }

    // The open conversation is owned by the registry so it outlives this composition.
    val controller = remember(currentKey) {
        if (currentKey == "new") registry.newChat() else registry.forSession(currentKey)
    }
    val controllerSession by controller.sessionId.collectAsState()

    // A "new" chat that got its session id is adopted by the registry and becomes the open chat.
    LaunchedEffect(controllerSession) {
        val sid = controllerSession
        if (sid != null && currentKey == "new") {
            registry.adopt(controller)
            currentKey = sid
        }
        // Storing an empty id for a not-yet-created chat makes the next launch fall back as above.
        prefs.setDraft(lastKey, sid.orEmpty())
    }

    // An open chat missing from the listed sessions is refreshed; if that fails, fall back to a new chat.
    LaunchedEffect(sessions.keys, currentKey) {
        // An empty session list is taken as not loaded yet, not as the chat being gone. Otherwise
        // the open chat would be reset to "new" before the first load.
        if (currentKey != "new" && sessions.isNotEmpty() && !sessions.containsKey(currentKey)) {
            runCatching { client.refreshSession(currentKey) }
                .onFailure { currentKey = "new" }
        }
    }

    var railPlace by remember { mutableStateOf<String?>(null) }
    var paneAsk by remember { mutableIntStateOf(0) }
    var askedHere by remember { mutableStateOf(false) }
    val memoryAsk = remember { mutableStateOf<String?>(null) }
    val past = remember { mutableStateListOf<Place>() }
    val ahead = remember { mutableStateListOf<Place>() }
    var travelling by remember { mutableStateOf(false) }
    var here by remember { mutableStateOf(place()) }

    // The tab arrangement, persisted per account.
    val tabsKey = if (active.isEmpty()) "__tabs" else "__tabs_$active"
    val savedTabs = remember(tabsKey) {
        ChatTabs.decode(prefs.draft(tabsKey))
            // Older single-account tabs.
            ?: ChatTabs.decode(prefs.draft("__tabs"))
            // Older pane-only layout: one tab holding it.
            ?: ChatPanes.decode(prefs.draft(if (active.isEmpty()) "__panes" else "__panes_$active"))
                ?.let(ChatTabs::of)
            ?: ChatPanes.decode(prefs.draft("__panes"))?.let(ChatTabs::of)
    }
    // Leading only makes sense when there is a saved layout to lead with and tabs follow the
    // panes.
    var tabsLead by remember(tabsKey) { mutableStateOf(tabsFollow && savedTabs != null) }
    var tabs by remember(tabsKey) {
        mutableStateOf(
            when {
                // While following panes, the saved layout wins as is. Otherwise the saved tabs are
                // kept, but their focused pane is pointed at the current chat.
                tabsFollow -> savedTabs ?: ChatTabs.single(currentKey)
                savedTabs != null -> savedTabs.update { it.withChat(it.focused, currentKey) }
                else -> ChatTabs.single(currentKey)
            },
        )
    }
    val panes = tabs.activeTab.panes

    // Restored tabs lead once: show the focused chat of the active tab.
    LaunchedEffect(tabsKey) {
        if (tabsLead) {
            showPlace(tabs.activeTab.panes.focusedLeaf.chat)
            here = place()
            tabsLead = false
        }
    }

    val placeOnScreen = placeNow()
    LaunchedEffect(placeOnScreen, currentKey, tabsLead, paneAsk, tabsFollow) {
        // While restored tabs still lead, navigation is not written into them; that would
        // overwrite the restored focus before it is shown.
        if (tabsLead) return@LaunchedEffect
        if (tabsFollow) {
            // A place set from the rail that is already on screen is taken as reached: the tabs
            // stay as they are and the one-shot askedHere flag is cleared.
            if (railPlace != null && railPlace == placeNow()) {
                askedHere = false
                return@LaunchedEffect
            }
            railPlace = null
            // askedHere picks navigateHere for this one navigation; it is reset right after, so
            // later moves use plain navigate.
            tabs = if (askedHere) tabs.navigateHere(placeNow()) else tabs.navigate(placeNow())
            askedHere = false
        } else if (tabs.activeTab.panes.focusedLeaf.chat != currentKey) {
            tabs = tabs.update { it.withChat(it.focused, currentKey) }
        }
    }

    // A focused chat that now belongs to another space is shown there.
    LaunchedEffect(sessions.keys) {
        val focused = tabs.activeTab.panes.focusedLeaf.chat
        // Acts only on a real chat (not a tab page) that is the place shown in the chat screen and
        // whose space changed. Pages and other screens are left alone.
        if (tabsFollow && !tabsLead && !TabPages.isPage(focused) && focused == placeNow() &&
            screen == Screen.Chat && spaceOf(focused) != space
        ) {
            if (focused == peopleKey) peopleKey = null
            if (focused == assistantKey) assistantKey = null
            // Keys pointing at the moved chat are cleared so the old space does not keep showing
            // it.
            if (focused == currentKey) currentKey = "new"
            showPlace(focused)
        }
    }
    LaunchedEffect(tabs) {
        prefs.setDraft(tabsKey, tabs.encode())
        inbox.tabCount.value = tabs.tabs.size
    }

    val pasts = remember { mutableMapOf<Int, Pair<List<Place>, List<Place>>>() }
    val returns = remember { mutableStateListOf<Return>() }
    val sectionStates = rememberSaveableStateHolder()
    val paneStates = remember { mutableSetOf<String>() }

    // Drop saved state of panes that no longer exist in any tab.
    LaunchedEffect(tabs) {
        // The lambda answers which pane states to forget: those whose tab id and leaf no longer
        // exist together in any tab.
        forgetPanes { t, l, _ -> tabs.tabs.none { it.id == t && it.panes.leaf(l) != null } }
    }

    val onScreen = view(spot())
    val atReturn = returns.lastOrNull()?.let { view(it.to) } == onScreen
    LaunchedEffect(onScreen) {
        val top = returns.lastOrNull()
        if (top == null || view(top.to) != onScreen) {
            // Points the return at the adopted chat instead of clearing it, because the view
            // differs only by "new" having become the session id.
            if (top != null && top.to.workKey == "new" && view(top.to.copy(workKey = currentKey)) == onScreen) {
                // The new chat got its id: keep the return, pointed at the adopted chat.
                returns[returns.lastIndex] = top.copy(to = spot())
            } else {
                returns.clear()
                // Saved section states are dropped for every screen except Chat and the one now
                // shown.
                Screen.entries.filter { it != Screen.Chat && it != screen }
                    .forEach { sectionStates.removeState(it.name) }
                val here = placeNow()
                forgetHere { it == here }
                if (space != Space.People) sectionStates.removeState("people")
                if (space != Space.Memory) sectionStates.removeState("memory")
            }
        }
    }

    LaunchedEffect(historyAsks) {
        // Strictly greater, so the count present at start never triggers a jump.
        if (historyAsks > historyAsked) {
            jump {
                settingsStart = "Changelog"
                screen = Screen.Settings
                chosen()
            }
        }
    }

    val settingsAsked by SettingsRequest.page.collectAsState()
    var settingsAsks by remember { mutableIntStateOf(0) }
    LaunchedEffect(settingsAsked) {
        settingsAsked?.let { p ->
            SettingsRequest.page.value = null
            settingsAsks += 1
            jump {
                settingsStart = p
                show(Screen.Settings)
            }
        }
    }

    LaunchedEffect(Unit) {
        AchievementNav.asks.collect { ask ->
            jump {
                gameToOpen = ask
                selectSpace(Space.Apps)
            }
        }
    }
    LaunchedEffect(inbox) {
        AchievementNav.shares.collect { inbox.attachments.value = listOf(it) }
    }

    // Shared attachments go to the open chat.
    val shared by inbox.attachments.collectAsState()
    LaunchedEffect(shared) {
        if (shared.isNotEmpty()) {
            controller.addSources(shared)
            inbox.attachments.value = emptyList()
            jump(inbox.fromOutside.value) {
                screen = Screen.Chat
                space = Space.Work
                chatOpen = true
            }
            inbox.fromOutside.value = false
        }
    }

    val tabRequest by inbox.openTab.collectAsState()
    LaunchedEffect(tabRequest) {
        val sid = tabRequest ?: return@LaunchedEffect
        // Both the collected snapshot and the live value are checked, since the snapshot can lag.
        // The refresh is capped at 3 seconds and a timeout still goes on to open the chat.
        if (sessions[sid] == null && client.sessions.value[sid] == null) {
            withTimeoutOrNull(3000L) { client.refreshSession(sid) }
        }
        if (!showTabOf(sid)) {
            if (wide) {
                openInNewTab(sid, true)
            } else {
                jump { openChat(sid) }
            }
        }
        inbox.openTab.value = null
    }

    var tableLink by remember { mutableStateOf<String?>(null) }
    val tableRequest by inbox.openTable.collectAsState()
    LaunchedEffect(tableRequest) {
        val link = tableRequest ?: return@LaunchedEffect
        // Unreadable table links are dropped, but the request is still cleared.
        if (TableLinks.read(link) != null) tableLink = link
        inbox.openTable.value = null
        inbox.fromOutside.value = false
    }

    val openRequest by inbox.openSession.collectAsState()
    LaunchedEffect(openRequest) {
        val sid = openRequest ?: return@LaunchedEffect
        if (showTabOf(sid)) {
            inbox.fromOutside.value = false
            inbox.openSession.value = null
            return@LaunchedEffect
        }
        if (sessions[sid] == null && client.sessions.value[sid] == null) {
            withTimeoutOrNull(3000L) { client.refreshSession(sid) }
        }
        jump(inbox.fromOutside.value) { openChat(sid) }
        inbox.fromOutside.value = false
        inbox.openSession.value = null
    }

    // Opens an assistant chat, optionally starting a talk in it.
    val assistantRequest by inbox.openAssistant.collectAsState()
    LaunchedEffect(assistantRequest) {
        if (!assistantRequest) return@LaunchedEffect
        val wanted = inbox.openAssistantSession.value
        // Cleared right away so a later request does not reuse this session id.
        inbox.openAssistantSession.value = null
        val main = prefs.presenceMain(cacheKey(client.creds))
        // Waits up to 5 seconds for a session list that yields an assistant. The choice is the
        // requested session first, then the main presence session, then the first listed one. An
        // empty list maps to null and is skipped, so the wait goes on; a timeout leaves first
        // null.
        val first = withTimeoutOrNull(5000L) {
            client.sessions.mapNotNull { all ->
                val list = Assistants.list(all.values, client.accountSettings.value)
                list.firstOrNull { it.session.id == wanted }
                    ?: list.firstOrNull { it.session.id == main }
                    ?: list.firstOrNull()
            }.first()
        }
        jump(inbox.fromOutside.value) {
            if (first != null) {
                openAssistant(first.session.id)
            } else {
                selectSpace(Space.Assistants)
            }
        }
        val talkNow = inbox.openAssistantTalk.value
        inbox.openAssistantTalk.value = false
        val c = first?.let { registry.forSession(it.session.id) }
        if (c != null && talkNow && c.canTalk) {
            c.startTalk(talkHost)
            // The talk starts collapsed.
            registry.talks.current.value?.expanded?.value = false
            // Opened from outside: leave the app once the talk is held.
            if (inbox.fromOutside.value && registry.talks.held(3000L)) {
                onLeave?.invoke()
            }
        } else {
            c?.focusInput()
        }
        inbox.fromOutside.value = false
        inbox.openAssistant.value = false
    }

    // Back/forward history of visited places, capped at 50.
    LaunchedEffect(screen, currentKey, space, peopleKey, assistantKey) {
        val now = place()
        if (now != here) {
            // A "new" chat turning into its real session id on the same screen and space is the
            // same place, so it adds no history step.
            val adopted = here.key == "new" && now.key != "new" &&
                now.screen == here.screen && now.space == here.space
            if (!travelling && !adopted) {
                past.add(here)
                // Keeps at most 50 places: adding the 51st drops the oldest.
                if (past.size > 50) past.removeAt(0)
                // A fresh step discards the forward history.
                ahead.clear()
            }
            here = now
        }
        // Reset on every run, so a travel step suppresses history for one change only.
        travelling = false
        inbox.navigation.value = past.isNotEmpty() to ahead.isNotEmpty()
    }

    LaunchedEffect(inbox) {
        inbox.commands.collect { handleCommand(it) }
    }

    val work = sessions.values.filter { isWork(it) }
    val inboxFeed = client.inbox
    val inboxFailures = remember(prefs) {
        InboxFailures(prefs.draft("__hiddenInboxFailuresV1")) { prefs.setDraft("__hiddenInboxFailuresV1", it) }
    }
    val inboxModel = rememberInboxModel(client, inboxFeed, inboxFailures)
    val inboxCount = inboxModel.badge
    val inboxTab = remember { mutableStateOf(InboxModel.Tab.All) }
    val attention = inboxCount
    val statusOf = LocalChatStatus.current
    val hiddenFailures by inboxFailures.hidden.collectAsState()
    val prefsVersion by prefs.version.collectAsState()
    // Recomputed when prefs change or the account switches; null means every machine's work is
    // counted.
    val workMachine = remember(prefsVersion, active) { prefs.machineFilter(active) }
    val unread = InboxModel.workLit(
        work.filter { workMachine == null || it.machineId == workMachine },
        statusOf,
        hiddenFailures,
    )
    val unreadCounts by client.unreadCounter.counts.collectAsState()
    val notifyPolicy = remember(assistantSettings) { NotifyPolicy.of(assistantSettings) }
    val marks = mapOf(
        Space.Work to SpaceMark(inboxModel.counts.work, unread),
        Space.People to UnreadCounter.tab(
            People.listedChats(sessions.values, assistantSettings, me?.id),
            unreadCounts,
            notifyPolicy::muted,
        ).let { SpaceMark(it.count, it.dot) },
        Space.Assistants to UnreadCounter.tab(
            Assistants.list(sessions.values, assistantSettings).map { it.session } +
                OwnAssistants.chats(sessions.values, assistantSettings, me?.id),
            unreadCounts,
            notifyPolicy::muted,
        ).let { SpaceMark(it.count, it.dot) },
    ).let { m -> m + (Space.Apps to appsMark(m)) }
    val railItem = when (screen) {
        Screen.Settings -> RailItem.Settings
        Screen.Inbox -> RailItem.Inbox
        Screen.Search -> RailItem.Search
        Screen.Folders -> RailItem.Folders
        Screen.Chat -> RailItem.Chats
    }
    val onInvite: (() -> Unit)? = if (canInvite) {
        {
            jump {
                screen = Screen.Settings
                chosen()
            }
        }
    } else {
        null
    }

    ScreenName(
        when (screen) {
            Screen.Settings -> "Настройки"
            Screen.Inbox -> "Входящие"
            Screen.Search -> "Поиск"
            Screen.Folders -> "Папки"
            Screen.Chat -> {
                val label = space.label
                val chat = when (space) {
                    Space.People -> peopleKey
                    Space.Assistants -> assistantKey
                    // The Work chat is named only when it is a real session and visible: opened,
                    // or on a wide screen.
                    Space.Work -> currentKey.takeIf { it != "new" && (chatOpen || wide) }
                    else -> null
                }
                // For example the label followed by " → чат «Title»"; without a named chat the
                // label stands alone.
                label + (chat?.let { " → чат «" + paneTitle(it, sessions, assistantSettings, me?.id, names) + "»" } ?: "")
            }
        },
        OnScreen.Depth.Shell,
    )

    val memoryNav = remember {
        MemoryNav(
            { id ->
                jump {
                    memoryAsk.value = id
                    selectSpace(Space.Memory)
                }
            },
            ::diveTo,
        )
    }

    // Film and table links open inside the app; everything else goes to the outer handler.
    val outerLinks = LocalUriHandler.current
    val filmLinks = remember(outerLinks) {
        object : UriHandler {
            override fun openUri(uri: String) {
                val film = FilmLinks.parse(uri)
                if (film != null) {
                    jump { showFilm(film) }
                } else if (TableLinks.read(uri) != null) {
                    tableLink = uri
                } else {
                    outerLinks.openUri(uri)
                }
            }
        }
    }
    val filmCards = remember(client) { FilmCards(client) { link -> jump { showFilm(link) } } }

    // Saveable, so an open task card survives recreation.
    var taskToOpen by rememberSaveable { mutableStateOf<String?>(null) }
    val tasksStored by client.tasks.items.collectAsState()
    val taskBook = remember(tasksStored) { TaskBook(tasksStored.mapValues { it.value.item }) }
    val openTask: (String) -> Unit = remember { { taskToOpen = it } }
    taskToOpen?.let { ref ->
        TaskCard(
            client,
            ref,
            { sid ->
                taskToOpen = null
                jump { openChat(sid) }
            },
            { taskToOpen = null },
        )
    }

    CompositionLocalProvider(
        LocalMemoryNav provides memoryNav,
        LocalUriHandler provides filmLinks,
        LocalFilmCards provides filmCards,
        LocalTasks provides taskBook,
        LocalOpenTask provides openTask,
        LocalOpenGame provides { id: String ->
            jump {
                // The time makes each request a distinct value, so opening the same game twice
                // still changes gameToOpen.
                gameToOpen = id to System.currentTimeMillis()
                selectSpace(Space.Apps)
            }
        },
    ) {
        ShellBody()
    }
}
