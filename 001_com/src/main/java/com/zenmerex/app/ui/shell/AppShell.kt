package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.LocalWindowClass
import com.zenmerex.app.ui.WindowClass
import com.zenmerex.app.ui.windowClass
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.assistants.localAssistantChats
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.localChatRegistry
import com.zenmerex.app.ui.chat.localForwarder
import com.zenmerex.app.ui.chat.localRecipientAuthorization
import com.zenmerex.app.ui.chat.localRecipientCreator
import com.zenmerex.app.ui.localChatStatus
import com.zenmerex.app.ui.localJournalSend
import com.zenmerex.app.ui.localTalkHost
import com.zenmerex.app.ui.rememberChatStatus
import com.zenmerex.app.ui.media.localOpenPlayingChat
import com.zenmerex.app.ui.media.localVoiceTranscriber
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.UnreadCounter
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.achievements.AchievementNav
import com.zenmerex.app.ui.apps.appsMark
import com.zenmerex.app.ui.assistants.AssistantFacesSync
import com.zenmerex.app.ui.LocalChatStatus
import com.zenmerex.app.ui.LocalTalkHost
import com.zenmerex.app.ui.OnScreen
import com.zenmerex.app.ui.ScreenName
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.chat.ChatWallpaper
import com.zenmerex.app.ui.chat.DayPill
import com.zenmerex.app.ui.localShellWallpaper
import com.zenmerex.app.ui.plans.PlanScheduleRequest
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.zenmerex.app.ui.chat.AttachmentSource

private const val PEOPLE_STATE = "people"
private const val MEMORY_STATE = "memory"
internal val PanelUsual = 300.dp

internal val PanelNarrowest = 220.dp

internal val MenuWidth = 356.dp

private const val OPEN_PEOPLE = "__openPeopleChat"
private const val OPEN_ASSISTANT = "__openAssistantChat"
private const val SETTINGS_SECTION = "__settingsSection"

@Composable
fun AppShell(
    prefs: AppPrefs,
    client: HappierClient,
    registry: ChatRegistry,
    inbox: ShellInbox,
    onLogout: () -> Unit,
    servers: Servers? = null,
    onLeave: (() -> Unit)? = null,
    systemBack: Boolean = false,
) {
    // Starts at IntSize.Zero, which the code reads as "not measured yet". A shell really laid out
    // at zero size is treated the same way.
    var laidOut by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current

    // The class is measured against this composable's own bounds. The provided
    // class wins where one is set; everything below reads it without knowing
    // which it is.
    val provided = LocalWindowClass.current
    val container = LocalWindowInfo.current.containerSize
    // Read once, so the class and the readiness check below use the same size.
    val laidOutSize = laidOut

    val laidOutClass = when {
        // Pixels are turned into dp because WindowClass.of takes dp. For example, 1080 px at
        // density 2.75 gives about 393 dp.
        laidOutSize != IntSize.Zero -> with(density) {
            WindowClass.of(laidOutSize.width.toDp(), laidOutSize.height.toDp())
        }
        // Nothing laid out yet: measure from the window directly.
        else -> windowClass()
    }

    // Until some size is known (a provided class, a laid-out size or the
    // container size), nothing is drawn inside the shell.
    val ready = provided != null
        || laidOutSize != IntSize.Zero
        || container != IntSize.Zero
    // Hand the measured class down so everything inside this shell splits against
    // its own bounds, not the window.
    val resolved = provided ?: laidOutClass

    val shellContent = @Composable {

        }
    // The first measured size lands here and recomposes the shell, switching the class from the
    // window's bounds to the shell's own bounds.
    Box(Modifier.fillMaxSize().onSizeChanged { laidOut = it }) {
        if (ready) {
            CompositionLocalProvider(LocalWindowClass provides resolved) { shellContent() }
        }
    }
}

// Gathers the shell's shared state, forwarding, talk and chat registry values
// and provides them to the composition below it.
@Composable
private fun AppShellBody(
    prefs: AppPrefs,
    client: HappierClient,
    registry: ChatRegistry,
    inbox: ShellInbox,
    onLogout: () -> Unit,
    servers: Servers,
    onLeave: () -> Unit,
    systemBack: Boolean,
) {
    // Remembered per registry so the provided lambda keeps its identity across recompositions; the
    // surface is looked up from the target on each call.
    val forwarder = remember<suspend (String, ForwardRef, String, ForwardOptions) -> ForwardOutcome>(registry) {
        { target, ref, comment, options ->
            registry.forSurface(target).forward(target, ref, comment, options)
        }
    }
    val incomingShares by inbox.shares.collectAsState()
    // The registry is resumed while this body is composed. When the registry instance changes, the
    // old one is paused before the new one resumes.
    DisposableEffect(registry) {
        registry.resume()
        onDispose { registry.pause() }
    }

    // Only the first pending share gets a sheet. Keying by share id and client drops the sheet's
    // remembered state when either changes, so it is never carried into the next share.
    incomingShares.firstOrNull()?.let { share ->
        key(share.id, client) {
            IncomingShareSheet(client, registry, share, remember(inbox, share) { { inbox.finishShare(share.id) } })
        }
    }

    val chatStatus = rememberChatStatus(client)
    val openPlaying = remember(inbox) { { chatId: String -> inbox.openPlayingChat(chatId) } }
    // A new transcriber is built whenever client or prefs change.
    val transcriber = remember(client, prefs) { VoiceTranscriber(client, prefs) }

    // Identity token for this shell's registration with the live talks
    val talkHost = remember { Any() }
    // The same token is unregistered on leaving, or from the old talks object if it is replaced.
    DisposableEffect(registry.talks, talkHost) {
        registry.talks.register(talkHost)
        onDispose { registry.talks.unregister(talkHost) }
    }

    val journalSend = remember(inbox) { { chatId: String, text: String -> inbox.sendJournal(chatId, text) } }

    CompositionLocalProvider(
        localJournalSend provides journalSend,
        localForwarder provides forwarder,
        localRecipientCreator provides remember(registry) { registry::createShareChat },
        localRecipientAuthorization provides remember(registry) { { registry.shareActive } },
        localChatStatus provides chatStatus,
        localOpenPlayingChat provides openPlaying,
        localVoiceTranscriber provides transcriber,
        localAssistantChats provides remember(registry) { { id: String -> registry.openAssistantChat(id) } },
        localChatRegistry provides registry,
        localTalkHost provides talkHost,
    ) {
        AppShellContent(prefs, client, registry, inbox, onLogout, servers, onLeave, systemBack, talkHost)
    }
}

@Composable
internal fun AppShellContent(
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

private fun historyAsksValue(historyAsksState: State<Int>): Int = historyAsksState.value

private fun canInviteValue(canInviteState: MutableState<Boolean>): Boolean = canInviteState.value

private fun setCanInvite(canInviteState: MutableState<Boolean>, value: Boolean) {
    canInviteState.value = value
}

private fun controllerSessionValue(controllerSessionState: State<String>): String = controllerSessionState.value

private fun railPlaceValue(railPlaceState: MutableState<String?>): String? = railPlaceState.value

private fun setRailPlace(railPlaceState: MutableState<String?>, value: String?) {
    railPlaceState.value = value
}

private fun paneAskValue(paneAskState: MutableIntState): Int = paneAskState.intValue

private fun setPaneAsk(paneAskState: MutableIntState, value: Int) {
    paneAskState.intValue = value
}

private fun askedHereValue(askedHereState: MutableState<Boolean>): Boolean = askedHereState.value

private fun setAskedHere(askedHereState: MutableState<Boolean>, value: Boolean) {
    askedHereState.value = value
}

/** Marks a place as chosen: clears the rail place and bumps the pane ask. */
private fun chosen(
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
) {
    setRailPlace(railPlaceState, null)
    setAskedHere(askedHereState, true)
    // The pane ask is bumped on every choice, so each choice yields a new value even when the same
    // place is chosen twice in a row.
    setPaneAsk(paneAskState, paneAskValue(paneAskState) + 1)
}

/** Open a session chat. */
private fun openWorkChat(
    currentKeyState: MutableState<String>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    chatOpenState: MutableState<Boolean>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    sid: String,
) {
    setCurrentKey(currentKeyState, sid)
    setScreen(screenState, Screen.Chat)
    setSpace(spaceState, Space.Work)
    // Only a work chat sets chatOpen; People and Assistants chats leave it as it is.
    setChatOpen(chatOpenState, true)
    chosen(railPlaceState, askedHereState, paneAskState)
}

/** Whether this is a chat with one of your own assistants. */
internal fun ownAssistantsChat(
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    s: SessionInfo,
): Boolean = OwnAssistants.isOwnChat(s, OwnAssistants.botKeys(assistantSettingsValue(assistantSettingsState)).keys, meValue(meState)?.id)

/** Open a chat with one of your own assistants. */
private fun openAssistant(
    assistantKeyState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    sid: String,
) {
    setAssistantKey(assistantKeyState, sid)
    setScreen(screenState, Screen.Chat)
    setSpace(spaceState, Space.Assistants)
    chosen(railPlaceState, askedHereState, paneAskState)
}

/** Open a 1:1 conversation under People; a chat with one of your own assistants
 *  opens under Assistants instead. */
private fun openPeopleChat(
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    assistantKeyState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    peopleKeyState: MutableState<String?>,
    sid: String,
) {
    // The session map from state is tried first, then the client's current sessions; a key found
    // in neither opens under People.
    val s = sessionsValue(sessionsState)[sid] ?: client.sessions.value[sid]
    if (s != null && ownAssistantsChat(assistantSettingsState, meState, s)) {
        openAssistant(assistantKeyState, screenState, spaceState, railPlaceState, askedHereState, paneAskState, sid)
    } else {
        setPeopleKey(peopleKeyState, sid)
        setScreen(screenState, Screen.Chat)
        setSpace(spaceState, Space.People)
        chosen(railPlaceState, askedHereState, paneAskState)
    }
}

/** Show a screen; every screen but Settings returns to the Work space. */
internal fun show(
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    s: Screen,
) {
    setScreen(screenState, s)
    // Settings keeps the current space, so leaving Settings can return to the space it was opened
    // from.
    if (s != Screen.Settings) setSpace(spaceState, Space.Work)
    chosen(railPlaceState, askedHereState, paneAskState)
}

/** Land on a space's Chat screen. */
internal fun selectSpace(
    spaceState: MutableState<Space>,
    screenState: MutableState<Screen>,
    s: Space,
) {
    // Unlike show and the open functions, this does not call chosen, so askedHere and the pane ask
    // stay as they were.
    setSpace(spaceState, s)
    setScreen(screenState, Screen.Chat)
}

private fun travellingValue(travellingState: MutableState<Boolean>): Boolean = travellingState.value

private fun setTravelling(travellingState: MutableState<Boolean>, value: Boolean) {
    travellingState.value = value
}

/** The current screen, space and open chat, as a back-stack entry. */
private fun currentPlace(
    screenState: MutableState<Screen>,
    currentKeyState: MutableState<String>,
    spaceState: MutableState<Space>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
): Place {
    val currentScreen = screenValue(screenState)
    val key = currentKeyValue(currentKeyState)
    val space = spaceValue(spaceState)
    val s = spaceValue(spaceState)
    // Only People and Assistants carry a separate chat key; a Work place is restored from key
    // alone.
    val chat = when (s) {
        Space.People -> peopleKeyValue(peopleKeyState)
        Space.Assistants -> assistantKeyValue(assistantKeyState)
        else -> null
    }
    return Place(currentScreen, key, space, chat)
}

private fun travel(
    travellingState: MutableState<Boolean>,
    railPlaceState: MutableState<String?>,
    screenState: MutableState<Screen>,
    currentKeyState: MutableState<String>,
    spaceState: MutableState<Space>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    p: Place,
) {
    // The travelling flag is set to true and left set here. Fields are written directly rather
    // than through chosen, so askedHere and the pane ask are not touched by a back step.
    travellingState.value = true
    railPlaceState.value = null
    screenState.value = p.screen
    currentKeyState.value = p.key
    spaceState.value = p.space
    val s = p.space
    when (s) {
        // Only the chat key of the place's own space is restored; the other space's key keeps
        // whatever value it had.
        Space.People -> peopleKeyState.value = p.chat
        Space.Assistants -> assistantKeyState.value = p.chat
        else -> {}
    }
}

private fun hereValue(hereState: MutableState<Place>): Place = hereState.value

private fun setHere(hereState: MutableState<Place>, value: Place) {
    hereState.value = value
}

/** Go back to the last place in [past], keeping the current one in [ahead]. */
private fun stepBack(
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    hereState: MutableState<Place>,
    travellingState: MutableState<Boolean>,
    railPlaceState: MutableState<String?>,
    screenState: MutableState<Screen>,
    currentKeyState: MutableState<String>,
    spaceState: MutableState<Space>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
) {
    if (past.isEmpty()) return
    // The current place goes onto ahead before the last past entry is popped and applied; with an
    // empty past nothing changes at all.
    ahead.add(hereValue(hereState))
    travel(travellingState, railPlaceState, screenState, currentKeyState, spaceState, peopleKeyState, assistantKeyState, past.removeAt(past.lastIndex))
}

private fun tabsLeadValue(tabsLeadState: MutableState<Boolean>): Boolean = tabsLeadState.value

private fun setTabsLead(tabsLeadState: MutableState<Boolean>, value: Boolean) {
    tabsLeadState.value = value
}

private fun tabsValue(tabsState: MutableState<ChatTabs>): ChatTabs = tabsState.value

private fun setTabs(tabsState: MutableState<ChatTabs>, tabs: ChatTabs) {
    tabsState.value = tabs
}

/** Whether [chat] is a 1:1 people chat. */
internal fun isPeopleChat(
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    chat: String,
): Boolean {
    val s = sessionsValue(sessionsState)[chat] ?: client.sessions.value[chat]
    // A key with no known session is not a people chat.
    return s?.let { People.isChat(it) } ?: false
}

/** Which space a chat key belongs to. A key no session knows falls back to the space
 *  that last held it, else Work. */
private fun spaceOf(
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    chat: String,
): Space {
    val s = sessionsValue(sessionsState)[chat] ?: client.sessions.value[chat]
    return when {
        // This test must come before the plain People test: an own-assistant chat also passes
        // People.isChat and would otherwise open under People.
        s != null && People.isChat(s) && ownAssistantsChat(assistantSettingsState, meState, s) -> Space.Assistants
        s != null && People.isChat(s) -> Space.People
        s != null && Assistants.isAssistant(s) -> Space.Assistants
        // A key no session knows, other than "new" and "pick", goes to whichever space last held
        // it as its open chat; People is checked before Assistants, so a key held by both opens
        // under People. "new" and "pick" always land in Work.
        s == null && chat != "new" && chat != "pick" -> when (chat) {
            peopleKeyValue(peopleKeyState) -> Space.People
            assistantKeyValue(assistantKeyState) -> Space.Assistants
            else -> Space.Work
        }
        else -> Space.Work
    }
}

/** Where you are now, as a place key. */
private fun placeNow(
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    currentKeyState: MutableState<String>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
): String = when (screenValue(screenState)) {
    Screen.Settings -> "@settings"
    Screen.Inbox -> "@inbox"
    Screen.Search -> "@search"
    Screen.Folders -> "@folders"
    // On the Chat screen, People and Assistants fall back to their space key when no chat is open;
    // for example, People with no open chat gives "@people".
    Screen.Chat -> when (spaceValue(spaceState)) {
        Space.People -> peopleKeyValue(peopleKeyState) ?: "@people"
        Space.Assistants -> assistantKeyValue(assistantKeyState) ?: "@assistants"
        Space.Work -> currentKeyValue(currentKeyState)
        else -> TabPages.of(spaceValue(spaceState)) ?: "@apps"
    }
}

/** Land the current view on a place key. */
private fun showPlace(
    railPlaceState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    currentKeyState: MutableState<String>,
    chatOpenState: MutableState<Boolean>,
    place: String,
) {
    // The rail place is cleared first because the @people, @assistants and tab-page branches go
    // through selectSpace, which does not clear it.
    setRailPlace(railPlaceState, null)
    when (place) {
        "@settings" -> { setSettingsStart(settingsStartState, null); show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Settings); return }
        "@inbox" -> { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Inbox); return }
        "@search" -> { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Search); return }
        "@folders" -> { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Folders); return }
        "@people" -> { setPeopleKey(peopleKeyState, null); selectSpace(spaceState, screenState, Space.People); return }
        "@assistants" -> { setAssistantKey(assistantKeyState, null); selectSpace(spaceState, screenState, Space.Assistants); return }
    }
    // A tab page key selects its space; anything else is a chat key.
    TabPages.spaceOf(place)?.let { selectSpace(spaceState, screenState, it); return }
    // The target space is worked out from the session before dispatching; openPeopleChat repeats
    // the own-assistant check on its own.
    when (spaceOf(client, sessionsState, assistantSettingsState, meState, peopleKeyState, assistantKeyState, place)) {
        Space.People -> openPeopleChat(client, sessionsState, assistantSettingsState, meState, assistantKeyState, screenState, spaceState, railPlaceState, askedHereState, paneAskState, peopleKeyState, place)
        Space.Assistants -> openAssistant(assistantKeyState, screenState, spaceState, railPlaceState, askedHereState, paneAskState, place)
        else -> openWorkChat(currentKeyState, screenState, spaceState, chatOpenState, railPlaceState, askedHereState, paneAskState, place)
    }
}

/** The place key the current space opens at by default. */
internal fun startPlace(spaceState: MutableState<Space>): String = when (spaceValue(spaceState)) {
    Space.People -> "@people"
    Space.Assistants -> "@assistants"
    // Work starts on the "new" key, which spaceOf always sends to Work.
    Space.Work -> "new"
    else -> TabPages.of(spaceValue(spaceState).tab) ?: "@apps"
}

/** Focus a pane of the active tab and show its chat. */
private fun focusPane(
    tabsState: MutableState<ChatTabs>,
    railPlaceState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    currentKeyState: MutableState<String>,
    chatOpenState: MutableState<Boolean>,
    id: Int,
) {
    val p = tabsValue(tabsState).activeTab.panes
    // An id with no leaf in the active tab is ignored.
    val leaf = p.leaf(id) ?: return
    val active = id == p.focused
    // A click on the focused pane with no rail place open does nothing.
    if (!active) {
        // Tabs are updated before showPlace so the focused pane already matches the chat being
        // shown.
        tabsState.value = tabsValue(tabsState).update { it.focusPane(id) }
        // Focusing another pane shows that pane's chat.
        showPlace(
            railPlaceState, settingsStartState, screenState, spaceState, askedHereState, paneAskState,
            peopleKeyState, assistantKeyState,
            client, sessionsState, assistantSettingsState, meState,
            currentKeyState, chatOpenState, leaf.chat,
        )
    } else if (railPlaceValue(railPlaceState) != null) {
        // A click on the focused pane closes an open rail place and shows the pane's chat again.
        showPlace(
            railPlaceState, settingsStartState, screenState, spaceState, askedHereState, paneAskState,
            peopleKeyState, assistantKeyState,
            client, sessionsState, assistantSettingsState, meState,
            currentKeyState, chatOpenState, leaf.chat,
        )
    }
}

/**
 * Pure delegation to Assistants.isWork, so the shell and Assistants always agree on what counts as
 * a work session.
 */
fun isWork(s: SessionInfo): Boolean = Assistants.isWork(s)

// Centered prompt shown on the people screen; draws its own wallpaper unless the shell already does.
@Composable
internal fun PeoplePlaceholder() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Skipped when the shell already paints a wallpaper, so it is never drawn twice.
        // matchParentSize takes the Box's size without setting it, and drawing it first keeps the
        // pill on top.
        if (!localShellWallpaper.current) ChatWallpaper(modifier = Modifier.matchParentSize())
        DayPill("Выберите, кому хотели бы написать")
    }
}

// Accessors for the shell's delegated state.
fun panelWidth(panelWidth: MutableState<Dp>) = panelWidth.value
/**
 * Writing value notifies every composition that read this state, so the next frame redraws the
 * panel.
 */
fun setPanelWidth(panelWidth: MutableState<Dp>, value: Dp) { panelWidth.value = value }
fun panelVisible(panelVisible: MutableState<Boolean>) = panelVisible.value
fun setPanelVisible(panelVisible: MutableState<Boolean>, value: Boolean) { panelVisible.value = value }

private fun laidOutSize(laidOut: MutableState<IntSize>): IntSize = laidOut.value

/**
 * These accessors are private to this file, so only the shell reads or writes laid-out size, tab,
 * screen and the other state below.
 */
private fun setLaidOutSize(laidOut: MutableState<IntSize>, value: IntSize) {
    laidOut.value = value
}

/**
 * A read-only State with no matching setter here; the list can only be changed through the object
 * that supplied it.
 */
private fun incomingShares(incomingShares: State<List<IncomingShare>>): List<IncomingShare> = incomingShares.value

private fun growToTab(growTo: MutableState<RootTab?>): RootTab? = growTo.value

private fun setGrowToTab(growTo: MutableState<RootTab?>, value: RootTab?) {
    growTo.value = value
}

private fun screen(screen: MutableState<Screen>): Screen = screen.value

private fun setScreen(screen: MutableState<Screen>, value: Screen) {
    screen.value = value
}

/**
 * The Long travels with the key, so two requests for the same game still differ when their Long
 * values differ.
 */
private fun gameToOpen(gameToOpen: MutableState<Pair<String, Long>?>): Pair<String, Long>? = gameToOpen.value

private fun setGameToOpen(gameToOpen: MutableState<Pair<String, Long>?>, value: Pair<String, Long>?) {
    gameToOpen.value = value
}

private fun sessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

private fun me(me: State<People.Profile?>): People.Profile? = me.value

private fun names(names: State<Map<String, String>>): Map<String, String> = names.value

private fun space(space: MutableState<Space>): Space = space.value

private fun setSpace(space: MutableState<Space>, value: Space) {
    space.value = value
}

private fun chatOpen(chatOpen: MutableState<Boolean>): Boolean = chatOpen.value

private fun setChatOpen(chatOpen: MutableState<Boolean>, value: Boolean) {
    chatOpen.value = value
}

private fun peopleKey(peopleKey: MutableState<String?>): String? = peopleKey.value

private fun setPeopleKey(peopleKey: MutableState<String?>, value: String?) {
    peopleKey.value = value
}

private fun assistantKey(assistantKey: MutableState<String?>): String? = assistantKey.value

internal fun setAssistantKey(assistantKey: MutableState<String?>, value: String?) {
    assistantKey.value = value
}

private fun fromMenu(fromMenu: MutableState<Boolean>): Boolean = fromMenu.value

/**
 * The setter is public but the getter is private, so other files can set this flag but not read it
 * through these accessors.
 */
fun setFromMenu(fromMenu: MutableState<Boolean>, value: Boolean) {
    fromMenu.value = value
}

private fun settingsStart(settingsStart: MutableState<String?>): String? = settingsStart.value

fun setSettingsStart(settingsStart: MutableState<String?>, value: String?) {
    settingsStart.value = value
}

private fun readSettingsAsked(settingsAsked: State<String?>) = settingsAsked.value

private fun readSettingsAsks(settingsAsks: MutableIntState) = settingsAsks.intValue

private fun writeSettingsAsks(settingsAsks: MutableIntState, value: Int) {
    settingsAsks.intValue = value
}

private fun readShared(shared: State<List<AttachmentSource>>) = shared.value

private fun readTabRequest(tabRequest: State<String?>) = tabRequest.value

private fun readTableLink(tableLink: MutableState<String?>) = tableLink.value
private fun writeTableLink(tableLink: MutableState<String?>, value: String?) {
    tableLink.value = value
}

private fun readTableRequest(tableRequest: State<String?>) = tableRequest.value

private fun readOpenRequest(openRequest: State<String?>) = openRequest.value

private fun readAssistantRequest(assistantRequest: State<Boolean>) = assistantRequest.value

private fun readHiddenFailures(hiddenFailures: State<Map<String, String?>>) = hiddenFailures.value

private fun readPrefsVersion(prefsVersion: State<Int>) = prefsVersion.value

private fun readUnreadCounts(unreadCounts: State<Map<String, Int>>) = unreadCounts.value
