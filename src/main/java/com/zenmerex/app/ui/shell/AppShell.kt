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
import com.zenmerex.app.ui.assistants.LocalAssistantChats
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.chat.LocalForwarder
import com.zenmerex.app.ui.chat.LocalRecipientAuthorization
import com.zenmerex.app.ui.chat.LocalRecipientCreator
import com.zenmerex.app.ui.LocalChatStatus
import com.zenmerex.app.ui.LocalJournalSend
import com.zenmerex.app.ui.LocalTalkHost
import com.zenmerex.app.ui.rememberChatStatus
import com.zenmerex.app.ui.media.LocalOpenPlayingChat
import com.zenmerex.app.ui.media.LocalVoiceTranscriber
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
import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.ui.apps.appsMark
import com.zenmerex.app.ui.assistants.AssistantFacesSync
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
import com.zenmerex.app.ui.tasks.TasksList
import com.zenmerex.app.ui.tasks.rememberTasksWaiting
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CancellationException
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
import com.zenmerex.app.ui.LocalShellWallpaper
import com.zenmerex.app.ui.plans.PlanScheduleRequest
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.zenmerex.app.ui.chat.AttachmentSource
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.platform.resizeCursor
import com.zenmerex.app.ui.EmptyPage
import com.zenmerex.app.ui.GlassAppearance
import com.zenmerex.app.ui.GlassPanel
import com.zenmerex.app.ui.LocalGlassState
import com.zenmerex.app.ui.LocalOnGlassPanel
import com.zenmerex.app.ui.LocalPanelColor
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.depthTransition
import com.zenmerex.app.ui.glassHere
import com.zenmerex.app.ui.glassSource
import com.zenmerex.app.ui.handoverTransition
import com.zenmerex.app.ui.pageBackground
import com.zenmerex.app.ui.readableWidth
import com.zenmerex.app.ui.screenPart
import com.zenmerex.app.ui.sectionTransition
import com.zenmerex.app.ui.achievements.AchievementToastHost
import com.zenmerex.app.ui.apps.AppsScreen
import com.zenmerex.app.ui.apps.ConnectorsScreen
import com.zenmerex.app.ui.assistants.AssistantsHome
import com.zenmerex.app.ui.assistants.LocalOpenPeopleChat
import com.zenmerex.app.ui.chat.ChatScreen
import com.zenmerex.app.ui.chat.LaunchConfig
import com.zenmerex.app.ui.chat.LiveTalks
import com.zenmerex.app.ui.chat.TalkLayer
import com.zenmerex.app.ui.folders.FoldersScreen
import com.zenmerex.app.ui.games.GamesScreen
import com.zenmerex.app.ui.games.tables.TableLinkSheet
import com.zenmerex.app.ui.media.NowPlayingStrip
import com.zenmerex.app.ui.memory.MemoryScreen
import com.zenmerex.app.ui.movies.MoviesScreen
import com.zenmerex.app.ui.notes.NotesScreen
import com.zenmerex.app.ui.people.PeopleChat
import com.zenmerex.app.ui.people.PeopleHome
import com.zenmerex.app.ui.plans.PlansScreen
import com.zenmerex.app.ui.sessions.InboxScreen
import com.zenmerex.app.ui.sessions.SearchScreen
import com.zenmerex.app.ui.sessions.SessionsDrawer
import com.zenmerex.app.ui.settings.SettingsScreen
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.update.UpdatePopup
import com.zenmerex.app.ui.video.RoundMiniHost
import com.zenmerex.app.ui.video.VideoMiniHost
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.graphics.lerp
import com.zenmerex.app.ui.GlassVeil
import com.zenmerex.app.ui.glassSurface
import com.zenmerex.app.ui.GlassZone
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.launch
import kotlin.math.sign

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
        AppShellBody(prefs, client, registry, inbox, onLogout, servers, onLeave, systemBack)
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
    servers: Servers?,
    onLeave: (() -> Unit)?,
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
        LocalJournalSend provides journalSend,
        LocalForwarder provides forwarder,
        LocalRecipientCreator provides remember(registry) { registry::createShareChat },
        LocalRecipientAuthorization provides remember(registry) { { registry.shareActive } },
        LocalChatStatus provides chatStatus,
        LocalOpenPlayingChat provides openPlaying,
        LocalVoiceTranscriber provides transcriber,
        LocalAssistantChats provides remember(registry) { { id: String -> registry.openAssistantChat(id) } },
        LocalChatRegistry provides registry,
        LocalTalkHost provides talkHost,
    ) {
        AppShellBodyContent(prefs, client, registry, inbox, onLogout, servers, onLeave, systemBack, talkHost)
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
    var plansRequest by remember { mutableStateOf<PlanScheduleRequest?>(null) }
    var gameToOpen by remember { mutableStateOf<Pair<String, Long>?>(null) }
    var filmToOpen by remember { mutableStateOf<Pair<FilmLinks.Link, Long>?>(null) }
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

    /** The current screen, space and open chat, as a back-stack entry. */
    fun place(): Place {
        // Only People and Assistants carry a separate chat key; a Work place is restored from key
        // alone.
        val chat = when (space) {
            Space.People -> peopleKey
            Space.Assistants -> assistantKey
            else -> null
        }
        return Place(screen, currentKey, space, chat)
    }

    /** Where you are now, as a place key. */
    fun placeNow(): String = when (screen) {
        Screen.Settings -> "@settings"
        Screen.Inbox -> "@inbox"
        Screen.Search -> "@search"
        Screen.Folders -> "@folders"
        Screen.Tasks -> TabPages.TASKS
        // On the Chat screen, People and Assistants fall back to their space key when no chat is open;
        // for example, People with no open chat gives "@people".
        Screen.Chat -> when (space) {
            Space.People -> peopleKey ?: "@people"
            Space.Assistants -> assistantKey ?: "@assistants"
            Space.Work -> currentKey
            else -> TabPages.of(space) ?: "@apps"
        }
    }

    /** Marks a place as chosen: clears the rail place and bumps the pane ask. */
    fun chosen() {
        railPlace = null
        askedHere = true
        // The pane ask is bumped on every choice, so each choice yields a new value even when the same
        // place is chosen twice in a row.
        paneAsk += 1
    }

    /** Show a screen; every screen but Settings returns to the Work space. */
    fun show(s: Screen) {
        screen = s
        // Settings keeps the current space, so leaving Settings can return to the space it was opened
        // from.
        if (s != Screen.Settings) space = Space.Work
        chosen()
    }

    /** Land on a space's Chat screen. */
    fun selectSpace(s: Space) {
        // Unlike show and the open functions, this does not call chosen, so askedHere and the pane ask
        // stay as they were.
        space = s
        screen = Screen.Chat
    }

    /** Open a session chat. */
    fun openWorkChat(sid: String) {
        currentKey = sid
        screen = Screen.Chat
        space = Space.Work
        // Only a work chat sets chatOpen; People and Assistants chats leave it as it is.
        chatOpen = true
        chosen()
    }

    /** Whether this is a chat with one of your own assistants. */
    fun ownAssistantsChat(s: SessionInfo): Boolean =
        OwnAssistants.isOwnChat(s, OwnAssistants.botKeys(assistantSettings).keys, me?.id)

    /** Open a chat with one of your own assistants. */
    fun openAssistant(sid: String) {
        assistantKey = sid
        screen = Screen.Chat
        space = Space.Assistants
        chosen()
    }

    /** Open a 1:1 conversation under People; a chat with one of your own assistants
     *  opens under Assistants instead. */
    fun openPeopleChat(sid: String) {
        // The session map from state is tried first, then the client's current sessions; a key found
        // in neither opens under People.
        val s = sessions[sid] ?: client.sessions.value[sid]
        if (s != null && ownAssistantsChat(s)) {
            openAssistant(sid)
        } else {
            peopleKey = sid
            screen = Screen.Chat
            space = Space.People
            chosen()
        }
    }

    /** Whether [chat] is a 1:1 people chat. */
    fun isPeopleChat(chat: String): Boolean {
        val s = sessions[chat] ?: client.sessions.value[chat]
        // A key with no known session is not a people chat.
        return s?.let { People.isChat(it) } ?: false
    }

    /** Which space a chat key belongs to. A key no session knows falls back to the space
     *  that last held it, else Work. */
    fun spaceOf(chat: String): Space {
        val s = sessions[chat] ?: client.sessions.value[chat]
        return when {
            // This test must come before the plain People test: an own-assistant chat also passes
            // People.isChat and would otherwise open under People.
            s != null && People.isChat(s) && ownAssistantsChat(s) -> Space.Assistants
            s != null && People.isChat(s) -> Space.People
            s != null && Assistants.isAssistant(s) -> Space.Assistants
            // A key no session knows, other than "new" and "pick", goes to whichever space last held
            // it as its open chat; People is checked before Assistants, so a key held by both opens
            // under People. "new" and "pick" always land in Work.
            s == null && chat != "new" && chat != "pick" -> when (chat) {
                peopleKey -> Space.People
                assistantKey -> Space.Assistants
                else -> Space.Work
            }
            else -> Space.Work
        }
    }

    /**
     * Route session [sid] to the view that shows it: an assistant, a people chat
     * or a work chat.
     */
    fun openChat(sid: String) {
        // Falls back to the client's own session map when the shown map lacks [sid].
        val s = (sessions[sid] ?: client.sessions.value[sid])
        // A bot chat of an own assistant opens that assistant.
        val own = s?.let { OwnAssistants.assistantOfBotChat(it, assistantSettings, sessions.ifEmpty { client.sessions.value }.values) }
        when {
            // Branch order decides the view: a session that passes several tests opens through the
            // first one. Own assistants are checked before plain people chats, and people chats before
            // assistants.
            own != null -> openAssistant(own.session.id)
            // A people chat that belongs to an own assistant opens as that assistant.
            s != null && People.isChat(s) && ownAssistantsChat(s) -> openAssistant(sid)
            // A people chat that is not tied to an own assistant.
            s != null && People.isChat(s) -> openPeopleChat(sid)
            // Anything that is neither a people chat nor an assistant, including an unknown [sid],
            // opens as a work chat.
            s != null && Assistants.isAssistant(s) -> openAssistant(sid)
            else -> openWorkChat(sid)
        }
    }

    /** Open a blank work chat. */
    fun newChat() {
        // "new" is the key of a blank, unsaved work chat.
        currentKey = "new"
        screen = Screen.Chat
        space = Space.Work
        chatOpen = true
        chosen()
    }

    /** Open a blank work chat that launches on [machineId] in [path]. */
    fun newChatIn(machineId: String, path: String) {
        // The launch target is set on the registry's blank chat before the view switches, so the chat
        // opens with [machineId] and [path] already in place.
        registry.newChat().setLaunch { launch: LaunchConfig -> launch.copy(machineId = machineId, directory = path) }
        newChat()
    }

    fun showPlans(request: PlanScheduleRequest) {
        // The request is stored before the space changes, so the Plans space finds it on arrival.
        plansRequest = request
        selectSpace(Space.Plans)
    }

    /** Open game [id]; the timestamp makes repeated opens of the same game distinct. */
    fun showGame(id: String) {
        // The pair changes even when [id] repeats, so anything watching this state reacts again.
        gameToOpen = id to System.currentTimeMillis()
        selectSpace(Space.Games)
    }

    /** Open film [link]; the timestamp makes repeated opens of the same film distinct. */
    fun showFilm(link: FilmLinks.Link) {
        filmToOpen = link to System.currentTimeMillis()
        selectSpace(Space.Movies)
    }

    /** Land the current view on a place key. */
    fun showPlace(place: String) {
        // The rail place is cleared first because the @people, @assistants and tab-page branches go
        // through selectSpace, which does not clear it.
        railPlace = null
        when (place) {
            "@settings" -> { settingsStart = null; show(Screen.Settings); return }
            "@inbox" -> { show(Screen.Inbox); return }
            "@search" -> { show(Screen.Search); return }
            "@folders" -> { show(Screen.Folders); return }
            TabPages.TASKS -> { show(Screen.Tasks); return }
            "@people" -> { peopleKey = null; selectSpace(Space.People); return }
            "@assistants" -> { assistantKey = null; selectSpace(Space.Assistants); return }
        }
        // A tab page key selects its space; anything else is a chat key.
        TabPages.spaceOf(place)?.let { selectSpace(it); return }
        // The target space is worked out from the session before dispatching; openPeopleChat repeats
        // the own-assistant check on its own.
        when (spaceOf(place)) {
            Space.People -> openPeopleChat(place)
            Space.Assistants -> openAssistant(place)
            else -> openWorkChat(place)
        }
    }

    /** The place key the current space opens at by default. */
    fun startPlace(): String = when (space) {
        Space.People -> "@people"
        Space.Assistants -> "@assistants"
        // Work starts on the "new" key, which spaceOf always sends to Work.
        Space.Work -> "new"
        else -> TabPages.of(space.tab) ?: "@apps"
    }

    /**
     * A snapshot of the current view state, taken from each holder's value at the moment of the call.
     */
    fun spot(): Spot = Spot(space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart)

    fun view(s: Spot): Any = s.view(tabsFollow)

    // Set the shell back to a saved spot.
    fun restore(spot: Spot) {
        // Every field is written, so nothing from the spot being left survives the restore.
        space = spot.space
        screen = spot.screen
        chatOpen = spot.chatOpen
        currentKey = spot.workKey
        peopleKey = spot.peopleKey
        assistantKey = spot.assistantKey
        settingsStart = spot.settingsStart
    }

    fun travel(p: Place) {
        // The travelling flag is set to true and left set here. Fields are written directly rather
        // than through chosen, so askedHere and the pane ask are not touched by a back step.
        travelling = true
        railPlace = null
        screen = p.screen
        currentKey = p.key
        space = p.space
        when (p.space) {
            // Only the chat key of the place's own space is restored; the other space's key keeps
            // whatever value it had.
            Space.People -> peopleKey = p.chat
            Space.Assistants -> assistantKey = p.chat
            else -> {}
        }
    }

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

    // Run [go] and record the move on the trail so back can undo it. A move that leaves the
    // view unchanged is recorded only when [outside] is set. The trail keeps the last 30 moves.
    fun jump(outside: Boolean = false, go: () -> Unit) {
        // Taken before [go] runs so back can return to exactly this spot.
        val before = spot()
        go()
        val after = spot()
        // Only a change in the visible view counts as a move, so key or flag changes that the view
        // ignores leave the trail untouched unless [outside] is set.
        if (outside || view(after) != view(before)) {
            // The spot after the move is stored as where it ends and the spot before as where back
            // returns.
            returns.add(Return(after, before, outside))
            // Oldest move goes first, so with 30 moves recorded, a 31st drops the earliest and back
            // can undo at most 30 steps.
            if (returns.size > 30) returns.removeAt(0)
        }
    }

    // Open a layer over the current screen. When the shell is off the chat screen and still
    // stands where the last recorded move ended, the opening is folded into that move instead
    // of recording a new one.
    fun layer(go: () -> Unit) {
        val standing = returns.lastOrNull()
        // Folding needs the last move to end where the shell stands now; if anything moved the view
        // since, a fresh move is recorded instead.
        if (screen != Screen.Chat && standing != null && view(standing.to) == view(spot())) {
            go()
            // Only the end spot is replaced and the start is kept, so a single back undoes both the
            // move and the layer opened on top of it.
            returns[returns.lastIndex] = standing.copy(to = spot())
        } else {
            jump(go = go)
        }
    }

    /** Remove the saved pane states for which [drop] (tab id, leaf id, place) says yes. */
    fun forgetPanes(drop: (Int, Int, String) -> Boolean) {
        // Iterates over a copy because matching keys are removed from [paneStates] inside the loop.
        // limit = 3 keeps any '|' inside the place: "pane|2|5|a|b" gives tab 2, leaf 5, place "a|b".
        paneStates.toList().forEach { k ->
            val (t, l, p) = k.removePrefix("pane|").split('|', limit = 3)
            if (drop(t.toInt(), l.toInt(), p)) {
                sectionStates.removeState(k)
                paneStates.remove(k)
            }
        }
    }

    /** Forget the active tab's pane states whose place [keep] rejects. */
    fun forgetHere(keep: (String) -> Boolean) {
        // Only panes of the active tab are candidates; saved states of other tabs are kept whatever
        // their place.
        val tab = tabs.activeTab
        forgetPanes { t, _, p -> t == tab.id && !keep(p) }
    }

    // Undo the last recorded move if the shell still stands where it ended; otherwise run
    // [usual].
    fun goBack(usual: () -> Unit) {
        val back = returns.lastOrNull()
        // If the view no longer matches where the last move ended, that entry no longer applies, so it
        // stays on the trail and [usual] handles back.
        if (back == null || view(back.to) != view(spot())) {
            usual()
            return
        }
        // The entry is popped before restoring so the trail already reflects the undo when the state
        // writes land.
        returns.removeAt(returns.lastIndex)
        // Leaving a screen the move opened: drop that screen's saved state and the pane state
        // tied to the place being left.
        if (back.to.screen != Screen.Chat && back.to.screen != back.from.screen) {
            // Saved section state is keyed by the screen's name.
            sectionStates.removeState(back.to.screen.name)
            // Read before restore so it names the place being left, not the one returned to.
            val left = placeNow()
            forgetHere { it != left }
        }
        restore(back.from)
        // Runs after restore and only for moves marked outside.
        if (back.outside && onLeave != null) onLeave()
    }

    // Back out of the last move, or when there is nothing to undo, go to the app list.
    fun backToApps() {
        // With nothing to undo, only the space changes to Apps and the trail stays as it is.
        goBack { space = Space.Apps }
    }

    /**
     * Switch to another tab. Navigation history is per tab: the departing tab's
     * stack is remembered and the arriving tab's restored, so back while in a tab
     * steps through that tab only.
     */
    fun showTab(next: ChatTabs) {
        // The old id must be read before tabs is replaced below.
        val from = tabs.activeTab.id
        val to = next.activeTab.id
        // Tabs are swapped before histories are saved, so the existence check below sees the new tab
        // list: a tab that is gone never gets its stack stored.
        tabs = next
        if (to != from) {
            // Keep only histories of tabs that still exist.
            if (tabs.tabs.any { it.id == from }) pasts[from] = past.toList() to ahead.toList()
            (pasts.remove(to) ?: (emptyList<Place>() to emptyList<Place>())).let { (p, a) ->
                past.clear(); past.addAll(p)
                // A tab with no stored history, such as a brand new one, starts with both stacks
                // empty.
                ahead.clear(); ahead.addAll(a)
            }
            // Back and forward are enabled only when their stack has entries.
            inbox.navigation.value = past.isNotEmpty() to ahead.isNotEmpty()
        }
        showPlace(next.activeTab.panes.focusedLeaf.chat)
        // Runs after showPlace, so the recorded place is the arriving tab's view, not the departing
        // one's.
        if (to != from) here = place()
    }

    /** Open a new tab showing [place] and switch to it. */
    fun newTab(place: String = startPlace()) {
        // The grown tab list goes to showTab, so the new tab's arrival saves the current tab's history
        // and starts the new tab with empty stacks.
        showTab(tabs.add(ChatPanes.single(place)))
    }

    /**
     * Open [chat] in a fresh tab. With [select] the tab becomes active right away;
     * without it we stay on the current tab.
     */
    fun openInNewTab(chat: String, select: Boolean) {
        val more = tabs.add(ChatPanes.single(chat))
        // Without select, the previous active id is selected again in the grown list, so the current
        // tab, its view and its history stay untouched.
        if (select) showTab(more) else tabs = more.select(tabs.activeTab.id)
    }

    /**
     * Close tab [id]. Closing the last tab goes back to a fresh start tab with
     * empty navigation stacks.
     */
    fun dropTab(id: Int) {
        // The closing tab's stack leaves with it (closing wipes its history).
        pasts.remove(id)
        // close returns null when [id] was the only tab.
        val rest = tabs.close(id)
        // Closing the last tab means back home with a clean stack.
        if (rest == null) {
            // Cleared here and not only in showTab: the fresh start tab may reuse the closed tab's id,
            // and then showTab skips the stack swap.
            past.clear(); ahead.clear()
        }
        // There is always at least one tab; closing the last one puts a single start tab in its place.
        showTab(rest ?: ChatTabs.single(startPlace()))
        // Closing the last tab went home: record where we are now.
        if (rest == null) here = place()
        // Closing the last tab emptied the stacks, so both buttons go off.
        if (rest == null) inbox.navigation.value = false to false
    }

    /**
     * Drop [chat] into pane [paneId] on [side] of the active tab, then show it.
     */
    fun dropChat(paneId: Int, side: DropSide, chat: String) {
        // The chat goes into the tab state first, so the view shown next already matches the pane that
        // holds it.
        tabs = tabs.update { it.split(paneId, side, chat) }
        showPlace(chat)
    }

    /**
     * Close pane [id], then show the chat of the pane that is focused afterwards.
     */
    fun closePane(id: Int) {
        // The focused leaf is read only after the close, so the shown chat is the one left in focus
        // rather than the closed pane's.
        tabs = tabs.update { it.close(id) }
        showPlace(tabs.activeTab.panes.focusedLeaf.chat)
    }

    /** Focus a pane of the active tab and show its chat. */
    fun focusPane(id: Int) {
        val p = tabs.activeTab.panes
        // An id with no leaf in the active tab is ignored.
        val leaf = p.leaf(id) ?: return
        if (id != p.focused) {
            // Tabs are updated before showPlace so the focused pane already matches the chat being
            // shown.
            tabs = tabs.update { it.focus(id) }
            showPlace(leaf.chat)
        } else if (railPlace != null) {
            // A click on the focused pane closes an open rail place and shows the pane's chat again.
            showPlace(leaf.chat)
        }
    }

    // When at least two tabs are open and one of them holds session [sid], show that tab,
    // updated around the session's pane. Returns whether it did.
    fun showTabOf(sid: String): Boolean {
        // With a single tab there is nothing to switch to, so the caller handles the session its own
        // way.
        if (tabs.tabs.size < 2) return false
        val tab = tabs.tabs.firstOrNull { t -> t.panes.leaves.any { it.chat == sid } } ?: return false
        // Within the chosen tab the first pane holding [sid] is used; the lookup above already proved
        // one exists.
        val leaf = tab.panes.leaves.first { it.chat == sid }
        showTab(tabs.select(tab.id).update { it.focus(leaf.id) })
        return true
    }

    /** Go back to the last place in [past], keeping the current one in [ahead]. */
    fun stepBack() {
        if (past.isEmpty()) return
        // The current place goes onto ahead before the last past entry is popped and applied; with an
        // empty past nothing changes at all.
        ahead.add(here)
        travel(past.removeAt(past.lastIndex))
    }

    fun stepForward() {
        if (ahead.isEmpty()) return
        // Push the current place onto back history before popping forward history, so
        // a later Back returns here.
        past.add(here)
        // removeAt(lastIndex) takes the most recently stored forward place, treating
        // ahead as a stack.
        travel(ahead.removeAt(ahead.lastIndex))
    }

    /** Back: at a return point goes back through the returns (stepping back afterwards), otherwise steps back in the history. */
    fun back(atReturn: Boolean) = if (atReturn) goBack { stepBack() } else stepBack()

    /**
     * A rail tap. Chats shows the chat screen, toggling the conversation panel when it is already
     * on screen on a wide layout; every other item opens its screen as a layer.
     */
    fun onRail(item: RailItem) {
        when (item) {
            RailItem.Chats -> {
                // The panel toggles only on a wide layout when the Work chat screen is already
                // showing; any other tap makes it visible.
                if (screen == Screen.Chat && space == Space.Work && wide) {
                    panelVisible = !panelVisible
                } else {
                    panelVisible = true
                }
                // Chats sets state directly rather than through a recorded move, so back never undoes
                // this tap.
                screen = Screen.Chat
                space = Space.Work
            }
            RailItem.Inbox -> layer { show(Screen.Inbox) }
            RailItem.Search -> layer { show(Screen.Search) }
            RailItem.Folders -> layer { show(Screen.Folders) }
            RailItem.Tasks -> layer { show(Screen.Tasks) }
            RailItem.Settings -> layer {
                // On a narrow layout Settings opens without a preselected page.
                if (!wide) settingsStart = null
                show(Screen.Settings)
            }
        }
    }

    // Open session [sid] as a recorded move; when [seq] is given the chat is told to jump to
    // that message.
    fun diveTo(sid: String, seq: Long?) {
        // Set whether or not the jump below ends up recorded, so the chat sees the target message when
        // it opens.
        if (seq != null) registry.forSession(sid).jumpTo.value = seq
        jump { openChat(sid) }
    }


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
            when (ask) {
                is AchievementNav.Ask.To -> {
                    // None gives null, so the ask is dropped without any navigation.
                    val target = when (ask.place) {
                        AchievementPlace.Games -> Space.Games
                        AchievementPlace.Movies -> Space.Movies
                        AchievementPlace.Plans -> Space.Plans
                        AchievementPlace.Memory -> Space.Memory
                        AchievementPlace.People -> Space.People
                        AchievementPlace.Assistants -> Space.Assistants
                        AchievementPlace.None -> null
                    }
                    if (target != null) jump { selectSpace(target) }
                }
                // A card ask only points the settings Achievements page at the card.
                is AchievementNav.Ask.Card -> {
                    AchievementNav.card.value = ask.id
                    SettingsRequest.page.value = "Achievements"
                }
                is AchievementNav.Ask.Game -> jump { showGame(ask.id) }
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
            runCatching { withTimeoutOrNull(3000L) { client.refreshSession(sid) } }
                .onFailure { if (it is CancellationException) throw it }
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
            runCatching { withTimeoutOrNull(3000L) { client.refreshSession(sid) } }
                .onFailure { if (it is CancellationException) throw it }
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
        val main = prefs.presenceMain(client.creds.cacheKey())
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

    /**
     * Run keyboard and menu [ShellCommand]s in the shell. Each command is handled fully before
     * the next one is taken.
     */
    fun handleCommand(value: ShellCommand) {
        when (value) {
            ShellCommand.NewChat -> newChat()
            ShellCommand.Search -> layer { show(Screen.Search) }
            ShellCommand.Settings -> layer {
                // Clear any start point before showing Settings, so this command always opens
                // Settings at its default place.
                settingsStart = null
                show(Screen.Settings)
            }
            ShellCommand.Folders -> layer { show(Screen.Folders) }
            ShellCommand.Inbox -> layer { show(Screen.Inbox) }
            ShellCommand.TogglePanel -> panelVisible = !panelVisible
            ShellCommand.NewTab -> newTab()
            ShellCommand.NextTab -> if (tabs.tabs.size > 1) showTab(tabs.step(1))
            ShellCommand.PreviousTab -> if (tabs.tabs.size > 1) showTab(tabs.step(-1))
            ShellCommand.CloseTab -> dropTab(tabs.activeTab.id)
            ShellCommand.Back -> stepBack()
            ShellCommand.Forward -> stepForward()
            ShellCommand.NextChat, ShellCommand.PreviousChat -> {
                // Unarchived work chats, newest activity first.
                val order = sessions.values
                    .filter { !it.inArchive && isWork(it) }
                    .sortedByDescending { it.lastActivityAt }
                    .map { it.id }
                // Without unarchived work chats, NextChat and PreviousChat do nothing.
                if (order.isNotEmpty()) {
                    // The controller's session takes precedence over the visible chat. When
                    // neither is in the order, at is -1 and the newest chat opens.
                    val at = order.indexOf(controllerSession ?: currentKey)
                    // mod keeps the index in range in both directions. With 3 chats, next from
                    // index 2 gives (3).mod(3) = 0, and previous from index 0 gives (-1).mod(3) =
                    // 2.
                    val step = if (value == ShellCommand.NextChat) 1 else -1
                    openWorkChat(order[if (at < 0) 0 else (at + step).mod(order.size)])
                }
            }
        }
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
        Screen.Tasks -> RailItem.Tasks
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
            Screen.Tasks -> "Задачи"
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

    // ---- The shell's body: the wide layout (rail, side panel, tab strip, pane grid) or the phone
    // layout (one view at a time), then the overlay hosts. Every part below closes over the state
    // above instead of passing it along.

    val openSchedule: suspend (String) -> Unit = { id ->
        val automation = runCatching { client.listAutomations() }
            .getOrDefault(emptyList())
            .firstOrNull { it.id == id }
        val request = if (automation != null) {
            // Assistants are only listed when the automation is found, so an unknown id or a failed
            // listing skips this work.
            val assistants = Assistants.list(sessions.values, client.accountSettings.value)
            PlanScheduleRequest(SchedulePlans.layer(automation, assistants, sessions), automation.id)
        } else {
            // With no match, the request carries no automation id and falls back to the All layer.
            PlanScheduleRequest(AssistantPlans.Layer.All)
        }
        // The request is built before jump, so the suspending listing finishes before any
        // navigation state changes.
        jump { showPlans(request) }
    }

    // The section shown beside the chat: settings, inbox, search, folders or tasks. Chat draws nothing here.
    @Composable
    fun SectionContent(shown: Screen, back: () -> Unit) {
        when (shown) {
            Screen.Settings -> {
                // A pending settingsStart wins over the remembered settingsSection; the remembered
                // section is used only while settingsStart is null.
                val section = settingsStart ?: settingsSection
                // A new history ask or another section rebuilds the settings screen.
                key(historyAsks, settingsAsks, section) {
                    // embedded is always true here, because this settings screen is drawn inside the
                    // shell beside the chat.
                    CompositionLocalProvider(LocalOpenPeopleChat provides { key: String? -> key?.let { openPeopleChat(it) } }) {
                        SettingsScreen(prefs, client, back, onLogout, section, embedded = true)
                    }
                }
            }
            // Each inbox callback gets the whole shell state, so opening a session, jumping to a
            // target or starting a request changes screen, space and the return list together.
            Screen.Inbox -> InboxScreen(
                client,
                inboxFeed,
                back,
                { sid -> jump { openChat(sid) } },
                { page -> jump { settingsStart = page; show(Screen.Settings) } },
                openSchedule,
                inboxModel,
                inboxFailures,
                tabState = inboxTab,
            )
            Screen.Search -> SearchScreen(
                client,
                back,
                { root, at -> diveTo(root, at) },
                { machineId, path -> jump { newChatIn(machineId, path) } },
            )
            Screen.Folders -> FoldersScreen(
                client,
                prefs,
                back,
                { sid -> jump { openWorkChat(sid) } },
                { machineId, path -> jump { newChatIn(machineId, path) } },
            )
            Screen.Tasks -> TasksList(client, onOpen = openTask)
            // Chat is listed here so the when stays exhaustive over Screen.
            Screen.Chat -> Unit
        }
    }

    /** The Work chat: the shell's own controller, opened from the chat list. */
    @Composable
    fun WorkChat(onMenu: (() -> Unit)?) {
        // Keying on the controller discards ChatScreen's remembered state whenever the open chat
        // changes, so nothing from the previous chat carries over.
        key(controller) {
            ChatScreen(
                client,
                controller,
                prefs,
                onBack = if (wide) null else ({ goBack { chatOpen = false } }),
                onOpenSession = { sid -> jump { openChat(sid) } },
                onMenu = onMenu,
            )
        }
    }

    /** A screen of the content area: the Work chat, or a section page with back to the chat. */
    @Composable
    fun Content(view: Screen, onMenu: (() -> Unit)?) {
        if (view == Screen.Chat) WorkChat(onMenu)
        else SectionContent(view) {
            // The trailing action returns to the chat screen and clears the settings page.
            goBack { screen = Screen.Chat; settingsStart = null }
        }
    }

    /**
     * Mirrors the assistants-list wrapper, but routes people-chat opening through
     * the people chat opener and binds to one session's controller.
     */
    @Composable
    fun AgentChat(sid: String, onBack: (() -> Unit)?, onOpenSession: (String) -> Unit, onMenu: (() -> Unit)? = null) {
        // Looked up once per sid. A new sid fetches a new controller, and recompositions with the same
        // sid reuse it.
        val ctl = remember(sid) { registry.forSession(sid) }
        CompositionLocalProvider(
            LocalOpenPeopleChat provides { key: String? -> key?.let { openPeopleChat(it) } },
        ) {
            // A new controller drops this whole subtree, including ChatScreen's own remembered
            // state. That keeps one chat's state from carrying over into the next.
            key(ctl) {
                ChatScreen(client, ctl, prefs, onBack, onOpenSession = { path -> jump { onOpenSession(path) } }, onMenu = onMenu)
            }
        }
    }

    /**
     * Wraps the assistants list so that descendants can reach the profile-request flow and the
     * people-chat opener through composition locals instead of parameters.
     */
    @Composable
    fun AssistantsList(modifier: Modifier) {
        CompositionLocalProvider(
            LocalOpenPeopleChat provides { key: String? -> key?.let { openPeopleChat(it) } },
        ) {
            AssistantsHome(
                client, prefs, { k -> openAssistant(k) },
                // Sends the first message again, then opens that assistant chat.
                { sid, first -> registry.forSession(sid).resend(first); openAssistant(sid) },
                modifier,
                selectedKey = assistantKey.takeIf { wide },
                onTabsAction = if (wide) null else ({ layer { show(Screen.Inbox) } }),
                inboxCount = inboxCount,
                chatFor = { pk: String -> registry.forSession(pk) },
            )
        }
    }

    /** The people pane: the roster of people. A tap on a person opens that person; a tap on a bot
     *  opens its settings. */
    @Composable
    fun PeopleList(modifier: Modifier) {
        PeopleHome(
            client = client,
            onSelectMine = { id -> openPeopleChat(id) },
            onInvite = onInvite ?: {},
            modifier = modifier,
            // Highlight the open person only when the list sits beside the pane.
            pickedKey = peopleKey.takeIf { wide },
            prefs = prefs,
            onOpenBot = { key -> jump { settingsStart = key; show(Screen.Settings) } },
            embedded = true,
        )
    }

    /** The chat picker: the sessions drawer with the work chats. Picking or creating a chat
     *  opens it in the work space. */
    @Composable
    fun Chats(modifier: Modifier, afterPick: () -> Unit) {
        // The controller's session is marked live only while the pane shows a chat in the work space.
        val liveKey = if (screen == Screen.Chat && space == Space.Work) controllerSession else null
        SessionsDrawer(
            client = client,
            prefs = prefs,
            currentSessionKey = liveKey,
            onSelect = { sid -> openWorkChat(sid); afterPick() },
            onCreate = { newChat(); afterPick() },
            onNewChatIn = { machineId, path -> newChatIn(machineId, path); afterPick() },
            servers = servers,
            modifier = modifier,
        )
    }

    /**
     * Renders the full-screen page for spaces that work without a chat.
     */
    @Composable
    fun ChatlessPage(s: Space, onSettings: (() -> Unit)?, inPane: Boolean) {
        when (s) {
            // Chat spaces have no chatless page.
            Space.People, Space.Assistants, Space.Work -> Unit
            // The prompt appears only when all four hold: wide layout, chat screen, Apps as the
            // current tab, and the panel shown. In every other case the full app list is drawn.
            Space.Apps -> if (inPane && wide && screen == Screen.Chat && space.tab == Space.Apps && panelVisible) {
                // The panel is open with nothing chosen yet: show a prompt.
                EmptyPage(Space.Apps.icon, Space.Apps.label, "Выберите приложение слева.")
            } else {
                AppsScreen(
                    marks = marks,
                    onOpen = { selectSpace(it) },
                    modifier = Modifier.fillMaxSize(),
                    onSettings = onSettings,
                    settingsMark = if (onSettings != null) settingsMark() else SpaceMark.none,
                )
            }
            Space.Connectors -> ConnectorsScreen(client = client, modifier = Modifier.fillMaxSize(), onBack = { backToApps() })
            // The whole pair is passed on. The page reads it on every recomposition after filmToOpen
            // changes.
            Space.Movies -> MoviesScreen(client, Modifier.fillMaxSize(), { backToApps() }, prefs, filmToOpen)
            // Starting play with the agent leaves the games page for a chat.
            Space.Games -> GamesScreen(
                client = client,
                modifier = Modifier.fillMaxSize(),
                onBack = { backToApps() },
                openLink = gameToOpen,
                onPlayWithAgent = { given -> jump { openChat(given) } },
                prefs = prefs,
            )
            Space.Notes -> NotesScreen(client, Modifier.fillMaxSize(), { backToApps() })
            // plansRequest may be null, meaning no schedule request is pending.
            Space.Plans -> PlansScreen(
                client = client,
                modifier = Modifier.fillMaxSize(),
                openRequest = plansRequest,
                ask = { task -> jump { openChat(task) } },
                prefs = prefs,
                onBack = { backToApps() },
            )
            Space.Memory -> MemoryScreen(client, prefs, Modifier.fillMaxSize(), ::diveTo, memoryAsk) { backToApps() }
        }
    }

    /** The root of a space: its list (chats, people, assistants, apps) or its chatless page. */
    @Composable
    fun SpaceRoot(s: Space, afterPick: () -> Unit, onSettings: (() -> Unit)?) {
        when (s) {
            // statusBarsPadding comes after readableWidth, so the status bar inset is applied inside
            // the width-limited area.
            Space.Work -> Column(Modifier.fillMaxSize().readableWidth().statusBarsPadding()) {
                Chats(Modifier.fillMaxWidth().weight(1f), afterPick)
            }
            Space.People -> PeopleList(Modifier.fillMaxSize().readableWidth())
            Space.Assistants -> AssistantsList(Modifier.fillMaxSize())
            else -> ChatlessPage(s, onSettings, inPane = false)
        }
    }

    /** The settings tab of a space page; back returns to the chat screen. */
    @Composable
    fun SettingsTab() {
        // Whenever either ask changes, everything inside this key is thrown away and rebuilt, so
        // SettingsScreen starts over and loses any state it remembered.
        key(historyAsks, settingsAsks) {
            CompositionLocalProvider(LocalOpenPeopleChat provides { key: String? -> key?.let { openPeopleChat(it) } }) {
                SettingsScreen(prefs, client, { goBack { screen = Screen.Chat; settingsStart = null } }, onLogout, settingsStart, true)
            }
        }
    }

    // one space page: the playback strip on top, then the page body over the space tabs
    @Composable
    fun SpacePageContent(tab: RootTab, onTab: (Space) -> Unit, onSettings: () -> Unit, afterPick: () -> Unit, inMenu: Boolean) {
        Column(Modifier.fillMaxSize().then(Modifier.pageBackground())) {
            // The strip takes the status bar padding itself.
            NowPlayingStrip(Modifier.background(MaterialTheme.colorScheme.surface).statusBarsPadding())
            // weight(1f) gives the bars and body whatever height the strip leaves.
            UnderBars(
                Modifier.weight(1f).fillMaxWidth(),
                bottom = { SpacesBar(tab.space, onTab, marks = marks, settingsOn = tab.settings) },
            ) {
                // The slide direction follows the tab order. Moving to a higher index: the new tab
                // enters from the right and the old one leaves to the left.
                AnimatedContent(
                    targetState = tab,
                    transitionSpec = {
                        val cmp = (targetState.index() - initialState.index()).sign
                        (slideInHorizontally { it * cmp } + fadeIn(tween(180)))
                            .togetherWith(slideOutHorizontally { -it * cmp } + fadeOut(tween(150)))
                    },
                    label = "space",
                    contentKey = { it.index() },
                ) { target ->
                    // The settings check comes first, so a tab flagged as settings never reaches
                    // SpaceRoot, whatever its space is.
                    if (target.settings) SettingsTab() else SpaceRoot(target.space, afterPick, onSettings.takeIf { !inMenu })
                }
            }
        }
    }

    // Shows the space page content on a full-size list-glass panel.
    @Composable
    fun GlassSpacePage(list: Boolean, tab: RootTab, onTab: (Space) -> Unit, onSettings: () -> Unit, afterPick: () -> Unit, inMenu: Boolean) {
        // When no app tokens are provided, the light appearance is used.
        GlassAppearance(LocalAppTokens.current?.dark ?: false) {
            // The box fills the screen, so the wallpaper's matchParentSize covers the whole page
            // behind the panel.
            Box(modifier = Modifier.fillMaxSize()) {
                // In list mode the chat wallpaper fills the box as the glass source.
                if (list) ChatWallpaper(modifier = Modifier.matchParentSize().glassSource(0f))
                val lg = listGlass()
                // The list flag that adds the wallpaper is also passed to the panel, so the panel and
                // its glass source always switch together.
                GlassPanel(Modifier.fillMaxSize(), lg.color, list, lg.minOpacity, true) {
                    SpacePageContent(tab, onTab, onSettings, afterPick, inMenu)
                }
            }
        }
    }

    /**
     * Chooses how the page gets its glass: inside the menu it draws on the surface color, outside
     * it gets its own haze state.
     */
    @Composable
    fun SpacePage(tab: RootTab, onTab: (Space) -> Unit, onSettings: () -> Unit, afterPick: () -> Unit = {}, inMenu: Boolean = false) {
        val list = tab.list
        if (inMenu) {
            // inside the menu the page sits on the surface color; list tabs keep the glass if it is shown here
            CompositionLocalProvider(
                LocalOnGlassPanel provides (if (list) glassHere() else false),
                LocalPanelColor provides MaterialTheme.colorScheme.surface,
            ) {
                SpacePageContent(tab, onTab, onSettings, afterPick, inMenu)
            }
            return
        }
        // outside the menu list tabs get their own haze glass state
        val glassState = rememberHazeState()
        CompositionLocalProvider(LocalGlassState provides (if (list) glassState else null)) {
            GlassSpacePage(list, tab, onTab, onSettings, afterPick, inMenu)
        }
    }

    /**
     * Renders one pane's route. shown selects the content, and page switches on the page layout.
     */
    @Composable
    fun PaneBody(page: Boolean, shown: String, leaf: PaneLeaf, tabId: Int) {
        // Page routes sit on the theme background, centred and capped at 1040dp wide.
        Box(
            Modifier.fillMaxSize().then(if (page) Modifier.background(MaterialTheme.colorScheme.background) else Modifier),
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                Modifier.then(if (page) Modifier.widthIn(max = 1040.dp) else Modifier).fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Routes starting with "@" are fixed pages; "@assistants" and "@people" show
                // placeholders.
                when (shown) {
                    "@assistants" -> AssistantsPlaceholder()
                    "@people" -> PeoplePlaceholder()
                    "@folders" -> Content(Screen.Folders, null)
                    TabPages.TASKS -> Content(Screen.Tasks, null)
                    "@search" -> Content(Screen.Search, null)
                    "@inbox" -> Content(Screen.Inbox, null)
                    "@settings" -> Content(Screen.Settings, null)
                    // Tab pages that need no chat; any other route is a chat shown by its space.
                    else -> TabPages.spaceOf(shown)?.let { ChatlessPage(it, null, inPane = true) } ?: when (spaceOf(shown)) {
                        Space.People -> PeopleChat(client, shown, null, prefs = prefs, onOpenSession = { sid -> jump { openChat(sid) } }, onLeft = { goBack { peopleKey = null } })
                        // A route whose space is Assistants can still be a people chat, which is
                        // rendered as such rather than as an agent chat.
                        Space.Assistants -> if (isPeopleChat(shown)) {
                            PeopleChat(client, shown, null, prefs = prefs, onOpenSession = { sid -> jump { openChat(sid) } }, onLeft = { goBack { assistantKey = null } })
                        } else {
                            // The key is trimmed and a blank value stored as null, so assistantKey
                            // never holds an empty or whitespace-only key.
                            AgentChat(shown, null, { r -> assistantKey = r.trim().ifBlank { null } })
                        }
                        else -> {
                            // The current chat reuses the shell's controller; other sessions get one from the registry.
                            // The pane keeps the controller it was opened with, so a new chat that gets its
                            // session id stays on screen until the pane's route catches up with the shell.
                            val own = remember(shown) {
                                // The literal route "new" starts a fresh chat.
                                if (shown == "new") registry.newChat() else registry.forSession(shown)
                            }
                            val ctl = if (shown == currentKey) controller else own
                            key(ctl) {
                                ChatScreen(
                                    client, ctl, prefs,
                                    // From the focused pane this jumps the shell; from another pane it rebinds that pane.
                                    onOpenSession = { sid ->
                                        if (leaf.id == tabs.activeTab.panes.focused) {
                                            jump { currentKey = sid }
                                        } else {
                                            // Only this pane's leaf in tab tabId is rebound; other
                                            // panes and tabs keep their chats.
                                            tabs = tabs.updateTab(tabId) { panes -> panes.withChat(leaf.id, sid) }
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Content of the pane's AnimatedContent for the place being shown: every place of every
    // leaf gets its own saveable state slot.
    @Composable
    fun PaneView(tabId: Int, leaf: PaneLeaf, shown: String) {
        // The slot key is remembered so the saved states of this pane can be found later.
        val saved = paneState(tabId, leaf.id, shown).also { paneStates.add(it) }
        // Any rememberSaveable state inside the body is stored under this key, so coming back to the
        // same place in this leaf of this tab brings its state back.
        sectionStates.SaveableStateProvider(saved) {
            // Only these five exact strings count as shell pages.
            val page = shown == "@settings" || shown == "@inbox" || shown == "@search" || shown == "@folders" || shown == TabPages.TASKS
            PaneBody(page, shown, leaf, tabId)
        }
    }

    /** One leaf of the pane grid, animating between the places it shows. */
    @Composable
    fun ShellPane(tabId: Int, leaf: PaneLeaf) {
        AnimatedContent(
            targetState = leaf.chat,
            // Panes reuse sectionTransition, so they animate the same way as the sections beside the chat.
            transitionSpec = { sectionTransition() },
            label = "pane",
            // Tab pages are keyed by their own name; any other key resolves to its space.
            contentKey = { if (TabPages.isPage(it)) it else spaceOf(it) },
        ) { shown -> PaneView(tabId, leaf, shown) }
    }

    /** The rail with the side panel of the current space beside it. */
    @Composable
    fun ShellRail(showSidePanel: Boolean, shownWidth: Dp) = GlassAppearance(LocalAppTokens.current?.dark ?: false) {
        Row(Modifier.fillMaxHeight()) {
            NavRail(
                railItem, attention, unread,
                { item ->
                    onRail(item)
                    // Only listed items move the rail place, read after the rail handler ran.
                    if (item.listed) railPlace = placeNow()
                },
                space = space,
                onSpace = { s ->
                    // The panel toggles only when the same space with a menu is picked again while the
                    // chat screen is showing. Any other pick always shows the panel.
                    panelVisible = if (s.hasMenu && s == space && screen == Screen.Chat) !panelVisible else true
                    selectSpace(s)
                    // The rail place is computed after the selection, so it reflects the newly chosen
                    // space and screen rather than the previous ones.
                    railPlace = placeNow()
                },
                marks = marks,
                waiting = rememberTasksWaiting(client),
            )
            if (showSidePanel) {
                Box(Modifier.width(shownWidth).fillMaxHeight()) {
                    SpacePage(RootTab(space.tab, screen == Screen.Settings), { selectSpace(it) }, { onRail(RailItem.Settings) }, inMenu = true)
                }
            }
        }
    }

    /**
     * The menu pane beside the chat, with its glass veil and surface. [grown] runs from 0 (the menu at
     * [MenuWidth]) to 1 (stretched to [fullWidth] while it grows into the picked tab).
     */
    @Composable
    fun ChatWithMenuLayout(chatSpace: Space, drawer: DrawerState, menuScope: CoroutineScope, growTo: MutableState<RootTab?>, grown: Float, fullWidth: Dp) {
        // When false, the Surface gets no glass modifier and paints the plain opaque surface color
        // instead.
        val glass = glassHere()
        // For example, with MenuWidth 300dp, fullWidth 900dp and grown 0.5, the width is 600dp.
        val width = lerp(MenuWidth, fullWidth, grown)
        val listGlass = listGlass()
        val togetherNow = growTo.value
        // The list glass only applies when the tab being grown into is a list tab. Otherwise the tint
        // and opacity stay at the menu defaults.
        val togetherList = if (togetherNow?.list == true) listGlass else null
        val togetherTint = togetherList?.let {
            lerp(MaterialTheme.colorScheme.surface, it.color, grown)
        } ?: MaterialTheme.colorScheme.surface
        // This runs from 0.6 at rest to the list glass minOpacity when fully grown. With minOpacity
        // 0.9 and grown 0.5 it gives 0.75.
        val togetherAlpha = if (togetherList != null) 0.6f + (togetherList.minOpacity - 0.6f) * grown else 0.6f
        // The corners round off as the pane grows, from 16dp at rest to 0dp at full width. The start
        // corners stay square because the pane sits against the start edge.
        val menuCorner = 16.dp * (1f - grown)
        val shape = RoundedCornerShape(topStart = 0.dp, bottomStart = 0.dp, topEnd = menuCorner, bottomEnd = menuCorner)
        Box(contentAlignment = Alignment.TopStart) {
            // The veil is emitted before the glass source box, so it draws beneath the menu pane. It
            // takes the Box size, which the Surface sets.
            if (togetherNow?.list == true) {
                GlassVeil(grown, Modifier.matchParentSize(), shape, fullWidth) { ChatWallpaper(modifier = this) }
            }
            Box(Modifier.glassSource(2f), contentAlignment = Alignment.TopStart) {
                Surface(
                    modifier = Modifier.width(width).fillMaxHeight().then(
                        // The same shape as the Surface, so the glass outline and the clip match.
                        if (glass) Modifier.glassSurface(shape, togetherTint, togetherAlpha, zone = GlassZone.Menus) else Modifier,
                    ),
                    shape = shape,
                    color = if (glass) Color.Transparent else MaterialTheme.colorScheme.surface,
                ) {
                    // While growing, the menu already shows the page of the tab it grows into.
                    SpacePage(
                        togetherNow ?: RootTab(chatSpace.tab),
                        { growToPicked(growTo, it) },
                        { growToChatSpace(chatSpace, growTo) },
                        { menuScope.launch { drawer.close() } },
                        inMenu = true,
                    )
                }
            }
        }
    }

    /**
     * The chat pane with the side menu: the menu opens over the chat as a drawer. A space picked in
     * the menu grows the menu into that tab first, then the shell switches to it.
     */
    @Composable
    fun ChatWithMenu(chatSpace: Space, chat: @Composable (() -> Unit) -> Unit) {
        val drawer = rememberDrawerState(DrawerValue.Closed)
        val menuScope = rememberCoroutineScope()
        val growTo = remember { mutableStateOf<RootTab?>(null) }
        // Starts at 0. The 0.001 visibility threshold lets the spring count as finished once it is
        // within 0.001 of its target.
        val grow = remember { Animatable(0f, 0.001f) }
        // Reruns whenever growTo changes. A null value returns at once, so only a chosen tab starts
        // the grow.
        LaunchedEffect(growTo.value) {
            val target = growTo.value ?: return@LaunchedEffect
            // The switch happens only after the spring settles. Damping ratio 1 is critically damped,
            // so the value never overshoots 1. If growTo changes mid-animation, this effect is
            // cancelled and the old target's changes never apply.
            grow.animateTo(1f, spring(dampingRatio = 1f, stiffness = 500f))
            // Set before space and screen change, so the new section can see it arrived from the menu.
            fromMenu = true
            // Leaving the departing space resets its section.
            when (chatSpace) {
                Space.Work -> chatOpen = false
                Space.People -> peopleKey = null
                Space.Assistants -> assistantKey = null
                else -> Unit
            }
            space = target.space
            // Only a settings target clears settingsStart; a chat target leaves it untouched.
            if (target.settings) settingsStart = null
            screen = if (target.settings) Screen.Settings else Screen.Chat
        }
        // Back closes the menu; not armed while a tab is growing.
        BackHandler(drawer.isOpen && growTo.value == null) {
            // close() suspends, so it runs in the remembered scope rather than the back callback.
            menuScope.launch { drawer.close() }
        }
        // Opening the menu drops focus and the keyboard.
        val focus = LocalFocusManager.current
        // Keyed on targetValue, so it fires as soon as opening starts (drag or animation), not after
        // the menu settles.
        LaunchedEffect(drawer.targetValue) {
            if (drawer.targetValue == DrawerValue.Open) {
                focus.clearFocus(true)
                shellKeyboard?.hide()
            }
        }
        val glassState = rememberHazeState()
        // Remembered so one lock instance survives recomposition and is shared below through
        // LocalSideMenuLock.
        val sideLock = remember { SideMenuLock() }
        CompositionLocalProvider(LocalGlassState provides glassState, LocalSideMenuLock provides sideLock) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val fullWidth = maxWidth
                ModalNavigationDrawer(
                    drawerContent = { ChatWithMenuLayout(chatSpace, drawer, menuScope, growTo, grow.value, fullWidth) },
                    drawerState = drawer,
                    gesturesEnabled = !sideLock.locked && growTo.value == null,
                ) { chat { menuScope.launch { drawer.open() } } }
            }
        }
    }

    // Renders the pane for the space the current view is in.
    @Composable
    fun AppShellSection(at: PhoneView, openMenu: () -> Unit) {
        // A view with a back action shows no menu button.
        val onList: (() -> Unit)? = if (at.back) null else openMenu
        when (at.space) {
            Space.People -> at.chat?.let { p ->
                PeopleChat(client, p, { goBack { peopleKey = null } }, onList = onList, prefs = prefs, onOpenSession = { openPeopleChat(it) })
            }
            Space.Assistants -> at.chat?.let { id ->
                if (isPeopleChat(id)) {
                    PeopleChat(client, id, { goBack { assistantKey = null } }, onList = onList, prefs = prefs, onOpenSession = { openPeopleChat(it) })
                } else AgentChat(id, { goBack { assistantKey = null } }, { assistantKey = it }, onList)
            }
            Space.Work -> Content(Screen.Chat, onList)
            else -> Unit
        }
    }

    /**
     * Shows one phone view, clipped to its bounds: a section page, a chat with its
     * menu, or the root space page, depending on the view's depth.
     */
    @Composable
    fun PhonePane(phone: PhoneView) {
        Box(Modifier.fillMaxSize().clipToBounds()) {
            when (phone.depth) {
                // The section page gets an opaque theme background so nothing drawn underneath shows
                // through it.
                Depth.Section -> Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    Content(phone.screen, null)
                }
                Depth.Chat -> ChatWithMenu(phone.space) { open -> AppShellSection(phone, open) }
                Depth.Root -> {
                    // The settings flag is true only when this phone view's screen is Screen.Settings.
                    val tab = RootTab(phone.space, phone.screen == Screen.Settings)
                    SpacePage(tab, { selectSpace(it) }, { onRail(RailItem.Settings) })
                }
            }
        }
    }

    @Composable
    fun ShellBody() {
        // The BoxWithConstraints scope gives the layouts the available width.
        BoxWithConstraints(Modifier.fillMaxSize().screenPart()) {
            if (wide) {
                // Back is taken over only when the system back gesture is enabled and there is somewhere
                // to go: a pending return or at least one page in the history.
                BackHandler(systemBack && (atReturn || past.isNotEmpty())) { back(atReturn) }
                // The panel may take at most half the width, but never less than PanelNarrowest.
                val widest = (maxWidth / 2).coerceAtLeast(PanelNarrowest)
                // The width is read from prefs once per composition lifetime and clamped where used.
                val panelWidth = remember { mutableStateOf(prefs.chatsPanelWidth.dp) }
                val sidePanelWidth = panelWidth.value.coerceIn(PanelNarrowest, widest)
                // Settings and Inbox always show the panel, and other screens show it only when it is
                // toggled visible and the space has a menu.
                val sidePanelShown = screen == Screen.Settings || screen == Screen.Inbox || panelVisible && space.hasMenu
                val density = LocalDensity.current
                CompositionLocalProvider(
                    LocalOpenChatBeside provides { picked: String, on: DropSide -> dropChat(tabs.activeTab.panes.focused, on, picked) },
                    LocalOpenChatTab provides { picked: String, select: Boolean -> openInNewTab(picked, select) },
                    LocalGlassState provides rememberHazeState(),
                    LocalShellWallpaper provides true,
                ) {
                    Box(Modifier.fillMaxSize()) {
                        // The wallpaper is the first child, so it draws beneath everything that follows.
                        ChatWallpaper(modifier = Modifier.matchParentSize().glassSource(0f))
                        Row(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))) {
                            GlassPanel(Modifier.fillMaxHeight()) { ShellRail(sidePanelShown, sidePanelWidth) }
                            VerticalDivider()
                            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                                Column(Modifier.fillMaxSize()) {
                                    // CompositionLocals can only be read during composition, so the
                                    // tear-off handler is taken here once.
                                    val tearOff = LocalTearOffTab.current
                                    ChatTabStrip(
                                        tabs = tabs, model = inbox,
                                        titleOf = { key -> paneTitle(key, sessions, assistantSettings, me?.id, names) },
                                        onSelect = { id -> showTab(tabs.select(id)) },
                                        onClose = { id -> dropTab(id) },
                                        onNew = { newTab() },
                                        // A null tab opens the chat in a brand new tab; otherwise the chat
                                        // replaces what that tab's focused pane showed.
                                        onAssign = { tab, chat ->
                                            if (tab == null) newTab(chat)
                                            else showTab(tabs.select(tab).update { it.withChat(it.focused, chat) })
                                        },
                                        // A tab dropped on the strip: moved if it came from here, added otherwise.
                                        onTabDrag = { tab, index, local ->
                                            showTab(if (local) tabs.move(tab.id, index) else tabs.add(arrived(tab.panes), index))
                                        },
                                        onSpawn = { id -> dropTab(id) },
                                        // Hand a tab holding only chats to the tear-off and close it here.
                                        onSpawnTab = { tab ->
                                            if (tearOff != null && tab.chatsOnly) { tearOff(tab.panes); dropTab(tab.id) }
                                        },
                                        onAddChat = { chat, at -> showTab(tabs.add(ChatPanes.single(chat), at)) },
                                        modifier = Modifier.fillMaxWidth()
                                            .background(MaterialTheme.colorScheme.surfaceContainerLow)
                                            .padding(horizontal = 6.dp, vertical = 4.dp),
                                    )
                                    val tabId = tabs.activeTab.id
                                    // Each tab keeps its own pane grid state
                                    key(tabId) {
                                        PaneGrid(
                                            panes,
                                            { id -> focusPane(id) },
                                            // Written straight to tabs; a resize is no navigation.
                                            { split, index, delta -> tabs = tabs.update { it.resize(split, index, delta) } },
                                            { paneId, side, chat -> dropChat(paneId, side, chat) },
                                            { id -> closePane(id) },
                                            Modifier.fillMaxWidth().weight(1f),
                                            PaneMoves(
                                                { from, to, side -> showTab(tabs.update { it.move(from, to, side) }) },
                                                // Removes the leaf from its tab when run; with no pane left, a
                                                // fresh tab takes its place.
                                                { leaf -> { showTab(tabs.withoutPane(tabId, leaf.id) ?: ChatTabs.single(startPlace())) } },
                                                { leaf, take ->
                                                    // With no tear-off handler the pane is left where it is.
                                                    if (tearOff != null) { tearOff(ChatPanes.single(leaf.chat)); take() }
                                                },
                                                { dragged -> tabs.takeTab(dragged.tab, dragged.window === inbox, panes.focused, DropSide.Right) != null },
                                                { dragged, to, side ->
                                                    // A rejected drop returns here and leaves the dragged tab
                                                    // where it was.
                                                    tabs.takeTab(dragged.tab, dragged.window === inbox, to, side)?.let { next ->
                                                        // Remove the tab from the window it was dragged out of.
                                                        dragged.take(inbox)
                                                        showTab(next)
                                                    }
                                                },
                                            ),
                                        ) { leaf -> ShellPane(tabId, leaf) }
                                    }
                                }
                                // The handle draws over the left edge of the pane grid. The width is
                                // written to prefs only once, when the drag stops.
                                if (sidePanelShown) {
                                    Box(
                                        Modifier.align(Alignment.CenterStart).fillMaxHeight().width(6.dp)
                                            .resizeCursor(false)
                                            .draggable(
                                                rememberDraggableState { delta ->
                                                    panelWidth.value = (panelWidth.value.coerceIn(PanelNarrowest, widest) + with(density) { delta.toDp() })
                                                        .coerceIn(PanelNarrowest, widest)
                                                },
                                                Orientation.Horizontal,
                                                onDragStopped = { prefs.chatsPanelWidth = panelWidth.value.value },
                                            )
                                            .semantics { contentDescription = "Ширина панели чатов" },
                                    )
                                }
                            }
                        }
                        // The popup sits outside the inset-padded Row and draws above everything.
                        UpdatePopup(Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 112.dp))
                    }
                }
            } else {
                // Order matters: Settings counts as Root before the general non-chat Section case. Chat
                // depth needs an open item in the current space.
                val screenKind = when {
                    screen == Screen.Settings -> Depth.Root
                    screen != Screen.Chat -> Depth.Section
                    space == Space.Work && chatOpen -> Depth.Chat
                    space == Space.People && peopleKey != null -> Depth.Chat
                    space == Space.Assistants && assistantKey != null -> Depth.Chat
                    else -> Depth.Root
                }
                // Back from a chat picks what to reset from the current space.
                BackHandler(screenKind == Depth.Chat) {
                    goBack {
                        when (space) {
                            Space.Work -> chatOpen = false
                            Space.People -> peopleKey = null
                            Space.Assistants -> assistantKey = null
                            else -> {}
                        }
                    }
                }
                // In Work with no pending return, system back is left to the platform. A space under
                // the Apps tab goes back to Apps, and Apps then returns to Work.
                BackHandler(screenKind == Depth.Root && screen == Screen.Chat && (space != Space.Work || atReturn)) {
                    goBack { space = if (space.tab == Space.Apps && space != Space.Apps) Space.Apps else Space.Work }
                }
                // Section always uses Space.Work and no key, so changing space under a section screen does
                // not start a new animation. Only Chat carries a key, so switching conversations animates.
                val normalized = when (screenKind) {
                    Depth.Section -> PhoneView(Depth.Section, Space.Work, screen, null)
                    Depth.Chat -> PhoneView(
                        Depth.Chat, space, Screen.Chat,
                        when (space) {
                            Space.People -> peopleKey
                            Space.Assistants -> assistantKey
                            Space.Work -> currentKey
                            else -> null
                        },
                        atReturn,
                    )
                    Depth.Root -> PhoneView(Depth.Root, space, screen, null)
                }
                // Cleared after every view change, so the menu flag only shapes the transition it was set
                // for.
                LaunchedEffect(normalized) { fromMenu = false }
                AnimatedContent(
                    targetState = normalized,
                    // A handover from the menu takes precedence over any depth comparison.
                    transitionSpec = {
                        if (fromMenu) handoverTransition()
                        else if (initialState.depth == targetState.depth) sectionTransition()
                        else depthTransition(targetState.depth > initialState.depth)
                    },
                    label = "screen",
                    // Every Work chat shares one key, and every root view shares another.
                    contentKey = {
                        when {
                            it.depth == Depth.Chat && it.space == Space.Work -> "work-chat"
                            it.depth == Depth.Root -> "root"
                            else -> it.copy(back = false)
                        }
                    },
                ) { target -> PhonePane(target) }
                UpdatePopup(Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 88.dp))
            }
            // These hosts come after both branches, so they are drawn above either layout.
            InAppBannerHost(client = client) { threadKey ->
                // Set before openSession, so anything reacting to the new session id already reads
                // fromOutside as false.
                inbox.fromOutside.value = false
                inbox.openSession.value = threadKey
            }
            // The sheet exists only while a link is set. The dismiss lambda clears it.
            tableLink?.let { link ->
                TableLinkSheet(
                    client,
                    link,
                    { sessionId: String ->
                        // Cleared before the jump, so the link no longer holds a value once the game is shown.
                        tableLink = null
                        jump { showGame(sessionId) }
                    },
                    { tableLink = null },
                )
            }
            // This is passed as a lambda, so the live talk is checked when the host asks.
            AchievementToastHost(client = client, sessionLive = { LiveTalks.active.value != null })
            VideoMiniHost()
            RoundMiniHost()
        }
    }

    CompositionLocalProvider(
        LocalMemoryNav provides memoryNav,
        LocalUriHandler provides filmLinks,
        LocalFilmCards provides filmCards,
        LocalTasks provides taskBook,
        LocalOpenTask provides openTask,
        LocalOpenGame provides { id: String -> jump { showGame(id) } },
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
        if (!LocalShellWallpaper.current) ChatWallpaper(modifier = Modifier.matchParentSize())
        DayPill("Выберите, кому хотели бы написать")
    }
}

// Centered prompt shown on the assistants screen, the same way as the people one.
@Composable
internal fun AssistantsPlaceholder() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (!LocalShellWallpaper.current) ChatWallpaper(modifier = Modifier.matchParentSize())
        DayPill("Выберите ассистента")
    }
}

/** The shell body: the shell content with the talk layer drawn above it, both filling the screen. */
@Composable
private fun AppShellBodyContent(
  prefs: AppPrefs,
  client: HappierClient,
  registry: ChatRegistry,
  inbox: ShellInbox,
  onLogout: () -> Unit,
  servers: Servers?,
  onLeave: (() -> Unit)?,
  systemBack: Boolean,
  talkHost: Any?,
) {
  // TalkLayer comes second in the Box, so it is drawn above the shell content and receives touches
  // first where the two overlap.
  Box(Modifier.fillMaxSize()) {
    AppShellContent(prefs, client, registry, inbox, onLogout, servers, onLeave, systemBack)
    TalkLayer(client, prefs, talkHost)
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

/** The title shown on a chat pane or a tab: a page's name, a chat's name, or the key itself. */
fun paneTitle(
    chat: String,
    sessions: Map<String, SessionInfo>,
    assistantSettings: JsonObject?,
    myId: String?,
    names: Map<String, String>,
): String {
    TabPages.title(chat)?.let { return it }
    if (chat == "new" || chat == "pick") return "Новый чат"
    val s = sessions[chat] ?: return chat
    return when {
        People.isChat(s) -> People.chatName(s, myId, names)
        Assistants.isAssistant(s) -> Assistants.chatTitle(assistantSettings, s)
        else -> s.title
    }
}

/** A root tab's place in the space bar, settings last: the slide direction between tabs follows it. */
private fun RootTab.index(): Int = if (settings) Space.bar.size else Space.bar.indexOf(space.tab)

/** Panes still waiting on the source list (`pick`) become `new` chats. */
internal fun arrived(p: ChatPanes): ChatPanes =
    p.leaves.filter { it.chat == "pick" }.fold(p) { acc, leaf -> acc.withChat(leaf.id, "new") }

/** Saved-state key of a pane's page: `pane|tab|leaf|place`. */
internal fun paneState(tabId: Int, leafId: Int, place: String): String = "pane|$tabId|$leafId|$place"

/**
 * Reads the theme's surface color, so it can only be called during composition.
 */
@Composable
internal fun listGlass(): ListGlass = ListGlass(MaterialTheme.colorScheme.surface, 0.6f)

// Sets the grow target to the picked space unless one is already pending.
private fun growToPicked(growTo: MutableState<RootTab?>, picked: Space) {
    // Only the first pick is kept: while a target is pending, later picks are ignored until
    // something resets it to null.
    if (growTo.value == null) growTo.value = RootTab(picked)
}

// Sets the grow target to the chat space's settings tab unless one is already pending.
private fun growToChatSpace(chatSpace: Space, growTo: MutableState<RootTab?>) {
    // The same first-wins rule as growToPicked applies, but the chat space is always wrapped with
    // settings = true.
    if (growTo.value == null) growTo.value = RootTab(chatSpace, settings = true)
}
