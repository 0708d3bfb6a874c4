package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.SavedAccount
import com.zenmerex.app.core.auth.ServerEntry
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.image.RemotePhotos
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.net.NetworkMonitor
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.net.Tunnels
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.player.DesktopPlayerEngine
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.InstallWhenFree
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.core.voice.DesktopAudioPlayer
import com.zenmerex.app.core.voice.DesktopAudioRecorder
import com.zenmerex.app.core.voice.DesktopTalkAudio
import com.zenmerex.app.core.voice.DesktopTalkKeeper
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.shell.ShellInbox
import com.zenmerex.desktop.node.ClosedContour
import com.zenmerex.desktop.node.NodeHost
import com.zenmerex.desktop.node.NodeInstaller
import com.zenmerex.desktop.node.NodeLock
import com.zenmerex.desktop.node.NodeRunner
import com.zenmerex.desktop.node.NodeUpdater
import com.zenmerex.desktop.node.RemoteAccess
import com.zenmerex.desktop.update.AppUpdater
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.desktop.node.NodeTunnelAgent
import com.zenmerex.desktop.node.RelayHost
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.desktop.node.NodeContour
import com.zenmerex.desktop.node.NodeServiceTask
import com.zenmerex.desktop.node.NodeSettings
import com.zenmerex.desktop.update.InstallMove
import kotlinx.coroutines.sync.withLock
import com.zenmerex.desktop.node.NodeStatus
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.desktop.node.linkNode
import kotlinx.coroutines.flow.asStateFlow
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.outbox.adoptOutbox
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.push.PushCheck
import com.zenmerex.app.core.sync.ClientOptions
import com.zenmerex.app.core.update.PackageWatch
import com.zenmerex.app.notify.AgentEventWatcher
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.notify.NotificationThreads
import com.zenmerex.app.ui.media.installChatMusicSources
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.app.ui.people.peopleKeep
import com.zenmerex.desktop.node.applyInstallerPlan
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import com.zenmerex.app.core.outbox.accountOutbox
import com.zenmerex.app.notify.AgentEvent
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.desktop.node.NodeRemote
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.net.NetworkRoute
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.ui.video.VideoHost
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import com.zenmerex.app.notify.WorkNotice
import com.zenmerex.app.notify.categoryNotify
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.ui.sessions.answerHeld

/**
 * The desktop app's composition root: it wires the shared app's singletons and the desktop's own
 * parts (the prefs, the credential store, the node, the updaters).
 *
 * The prefs and the credentials sit under one directory ([dataDir]), so a second instance pointed
 * at a second folder keeps its own.
 */
class DesktopContainer(
    /** Where the prefs and the credentials are kept. */
    val dataDir: File,
    /**
     * Run without the window's parts: the lock is not armed, there are no corner popups and no
     * app updates; the node still runs.
     */
    private val headless: Boolean = false,
) {
    /**
     * The prefs and the desktop prefs below share this one store, so both read and write the same
     * prefs.bin.
     */
    private val store = FilePrefStore(File(this.dataDir, "prefs.bin"))
    val prefs: AppPrefs = AppPrefs.desktop(store)

    /**
     * Property initializers and init blocks run in the order they appear, so this block must stay
     * below prefs, which it reads through prefs.playerSpeeds.
     */
    init {
        RemotePhotos.dir = File(DesktopPaths.cacheDir, "photos")
        NowPlaying.install(
            { DesktopPlayerEngine() },
            PlayFiles(File(DesktopPaths.cacheDir, "player")),
            prefs.playerSpeeds,
        )
    }

    val desktopPrefs =
        DesktopPrefs(
            store,
            FloatingCloudLibrary.open(File(this.dataDir, "floating-clouds.bin")),
            prefs,
        )

    private val credentials = DesktopCredentialStore(File(this.dataDir, "credentials.bin"))

    val inbox = ShellInbox()

    /** The app lock. */
    val lock =
        AppLock(prefs, 0L).also {
            if (!headless) {
                // A headless instance neither arms the global AppLock.current nor starts the lock.
                AppLock.current = it
                it.started()
            }
        }

    internal val _client = MutableStateFlow<HappierClient?>(null)
    val client: StateFlow<HappierClient?> = _client
    private val _outbox = MutableStateFlow<OutboxSender?>(null)
    val outbox: StateFlow<OutboxSender?> = _outbox
    /**
     * Up to 16 messages can wait for a slow collector before the sender has to suspend.
     */
    val messages = MutableSharedFlow<TrayMessage>(extraBufferCapacity = 16)

    /** The corner popups; none when headless. */
    val corner = if (headless) null else CornerPopups(desktopPrefs, prefs)
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val network =
        NetworkMonitor(
            host = { _client.value?.creds?.serverUrl?.let(::hostOf)?.takeIf { it.isNotBlank() } },
            onStep = { step ->
                AppLog.i("Network", "the route is $step")
                handleNetworkStep(step)
            },
        )

    /** Reads the server's files into the media cache. */
    val remoteFiles = RemoteFiles(dir = File(DesktopPaths.cacheDir, "media"), client = { _client.value })

    val chatEnv =
        ChatEnv(
            spoolDir = DesktopPaths.spoolDir,
            newRecorder = {
                DesktopAudioRecorder(
                    File(DesktopPaths.dataDir, "dictation"),
                    2147483602,
                )
            },
            remoteFiles = { remoteFiles },
            speaker =
                Speaker(
                    ::DesktopAudioPlayer,
                    CoroutineScope(SupervisorJob()),
                ),
            // Each call opens fresh audio; the devices are read from the prefs at that moment.
            talkAudio = {
                DesktopTalkAudio({ prefs.talkInput() }, { prefs.talkOutput() })
            },
            talkKeeper = DesktopTalkKeeper(),
        )

    // The stored logins, one of them active.
    private var accounts: List<SavedAccount> = emptyList()
    private val _servers = MutableStateFlow<List<ServerEntry>>(emptyList())
    internal val _activeId = MutableStateFlow<String?>(null)
    private val _adding = MutableStateFlow(false)
    val addingServer: StateFlow<Boolean> = _adding
    val servers: Servers =
        object : Servers {
            override val list: MutableStateFlow<List<ServerEntry>> = _servers
            override val activeId: StateFlow<String> = _activeId.map { it.orEmpty() }.stateIn(appScope, SharingStarted.Eagerly, "")

            /** Makes the stored login with this id the active one, unless it already is. */
            override fun switchTo(id: String) {
                // An id with no stored login is ignored, and nothing is persisted.
                val account = accounts.firstOrNull { it.id == id } ?: return
                if (account.id == _activeId.value) return
                activate(account.credentials, account.id)
                // Persisted only after activation, so the saved active id is the one actually
                // switched to.
                persist()
            }

            override fun rename(
                id: String,
                name: String,
            ) {
                // The name is trimmed, and a blank name keeps the old one. An unknown id leaves
                // the list as it was, but it is still persisted.
                accounts = accounts.map { if (it.id == id) it.copy(name = name.trim().ifBlank { it.name }) else it }
                persist()
            }

            /** Flags that a server is being added; the current one stays active. */
            override fun addServer() {
                _adding.value = true
            }
        }
    val node =
        NodeHost(
            DesktopPaths.nodeDir,
            log = { AppLog.i("Node", it) },
            cliHome = DesktopPaths.cliHome,
            workHome = DesktopPaths.workHome,
        )
    private val nodeLock = NodeLock(DesktopPaths.nodeDir)

    /** Runs the node while this instance holds the node lock. */
    internal val nodeRunner =
        NodeRunner(node, appScope, "app", { AppLog.i("NodeRunner", it) }, { nodeLock.held })

    /** Updates the node, stopping and restarting it through the runner. */
    private val nodeUpdater =
        NodeUpdater(
            node,
            appScope,
            { AppLog.i("NodeUpdater", it) },
            onLine = nodeRunner::onLine,
            running = { nodeRunner.runningVersion },
            onWorks = nodeRunner.relay::accept,
            fits = nodeRunner::fits,
            busy = { nodeRunner.sessionsBusy() != false },
            answering = { nodeRunner.sessionsAnswering() },
            downloads = nodeRunner::moduleDownloads,
            reachable = nodeRunner::relayReachable,
            ownServer = { nodeRunner.relay.config() != null },
        )

    val contour =
        ClosedContour(
            node = node,
            relay = nodeRunner.relay,
            secret =
                object : ClosedContour.SecretSlot {
                    // The secret lives under dataDir, so an instance with its own folder keeps its
                    // own secret.
                    private val sealed = SealedFile(File(dataDir, "contour-secret.bin"))

                    override fun read(): ByteArray? = sealed.read()

                    override fun write(data: ByteArray) = sealed.write(data)
                },
            install = { zip -> installNode(zip) },
            reconcile = { reconcileNode() },
            signIn = { login(it) },
            enableAgents = {
                enableAgentsHere()
            },
        )

    /** Downloads and installs the node, then enables the agents here. */
    internal val nodeInstaller =
        NodeInstaller(
            scope = appScope,
            dir = File(DesktopPaths.nodeDir, "downloads"),
            install = { zip, progress -> installNode(zip, progress) },
            enable = {
                enableAgentsHere()
            },
        )
    val contourSetupOpen = MutableStateFlow(false)

    /** Called instead of quitting when the app updater restarts the app; while null, the process exits. */
    @Volatile var onExit: (() -> Unit)? = null
    /**
     * invoke() returns Unit, which is never null, so the process exits only while onExit is null.
     */
    val appUpdater: AppUpdater = AppUpdater(appScope, DesktopPaths.updatesDir) { onExit?.invoke() ?: exitProcess(0) }

    /** Takes the node's update along with the app's, when the channel has a newer node. */
    private val nodeAlong =
        object : InstallWhenFree.Along {
            @Volatile private var since = 0L

            override fun start(force: Boolean): Boolean {
                // Nothing is taken along when no node is installed, when the channel's node is not
                // newer, or when neither the agents run here nor a relay is configured.
                val installed = node.installed()?.version ?: return false
                if (!NodeModules.nodeNewer(installed, nodeChannelVersion())) return false
                if (!desktopPrefs.agentsHere && relay.config() == null) return false
                // This is set before the request, so a takenAt written in answer to it compares at
                // or after since.
                since = System.currentTimeMillis()
                AppLog.i("Node", "the app's update takes ZenmeRex on this computer along" + if (force) " (now)" else "")
                NodeUpdater.requestUpdateNow(node.root, force)
                return true
            }

            override fun going(): Boolean {
                val st = NodeUpdater.read(node.root) ?: NodeUpdater.State()
                // A node that is trying a version counts as not going. A phase before the switch
                // counts as going even if the request has gone.
                if (st.trying != null) return false
                if (st.phase in NodeUpdater.BEFORE_SWITCH) return true
                if (!NodeUpdater.updateAsked(node.root)) return false
                // A missing takenAt counts as 0, so it is "taken" only once the node records a
                // time at or after since.
                val taken = (st.takenAt ?: 0L) >= since
                // Give the node three minutes to take the request.
                return taken || System.currentTimeMillis() - since < NODE_NOT_TAKEN_MS
            }

            override fun note(): String? = nodeModel()?.status
        }

    val appInstall =
        InstallWhenFree(
            appScope,
            { agentsBusy() },
            { appUpdater.prepared() },
            { appUpdater.install() },
            { appUpdater.checkNow() },
            nodeAlong,
            { appUpdater.installingNow },
            { agentsAnsweringNames() },
        )
    private val _nodeView = MutableStateFlow(NodeView(NodeHost.State(), null, null, false))
    val nodeView: StateFlow<NodeView> = _nodeView
    private val reconciling = Mutex()
    private var moduleLines = emptySet<String>()

    /**
     * This block runs before actionLinks, remoteNotices and the summary loop below are
     * initialized, so it must not use them.
     */
    init {
        network.start()

        // A node left in the old place moves to the node folder, unless one is installed there already.
        DesktopPaths.legacyNodeDir?.takeIf { it.exists() }?.let { old ->
            val moved =
                !File(DesktopPaths.nodeDir, "current").exists() &&
                    DesktopPaths.nodeDir.let { n ->
                        n.delete()
                        old.renameTo(n)
                    }
            if (moved) {
                AppLog.i("Node", "moved the node out of the app's folder")
            } else {
                appScope.launch(Dispatchers.IO) {
                    AppLog.i("Node", "the old node folder stays at $old")
                }
            }
        }
        if (!headless) {
            appScope.launch(Dispatchers.IO) {
                AppLog.i("App", "ZenmeRex started")
            }
        }
        // A failed pass is logged, and the loop keeps going every 3 seconds.
        appScope.launch {
            while (true) {
                runCatching { reconcileNode() }.onFailure { AppLog.w("Node", "could not reconcile the node", it) }
                delay(3000L)
            }
        }
        appScope.launch {
            // Each collector replaces only its own field of the current view.
            node.state.collect { state -> _nodeView.value = _nodeView.value.copy(state = state) }
        }
        appScope.launch {
            relay.state.collect { state -> _nodeView.value = _nodeView.value.copy(relay = state) }
        }
        appScope.launch(Dispatchers.IO) {
            AppLog.i("App", "data folder: ${DesktopPaths.dataDir}")
        }
        // The argument is ignored. The node is taken along without force.
        appUpdater.followNode = { _ -> nodeAlong.start(false) }
        if (!headless) {
            appUpdater.start()
        }
        // Manual checks are registered only when the updater is available and there is a window.
        if (appUpdater.available && !headless) {
            UpdateCenter.register { appUpdater.checkNow() }
            appScope.launch {
                appUpdater.status.collect { publishAppLine() }
            }
            appScope.launch {
                // combine emits when either flow changes. The node's line is published only while
                // the install waits on the node.
                combine(appUpdater.status, appInstall.waiting) { status, waiting -> status to waiting }
                    .collect { (_, waiting) -> if (waiting == InstallWhenFree.Wait.Along) publishNodeLine() }
            }
        }
        if (!headless) {
            // Publishes the node's line often while an update is going, rarely otherwise.
            appScope.launch(Dispatchers.IO) {
                while (true) {
                    // A failed publish counts as not going, so polling drops to every 15 seconds
                    // instead of every 2.
                    val going = runCatching { publishNodeLine() }.getOrDefault(false)
                    if (appUpdater.available && appInstall.waiting.value == InstallWhenFree.Wait.Along) {
                        runCatching { publishAppLine() }
                    }
                    delay(if (going) 2000L else 15000L)
                }
            }
            appScope.launch {
                while (true) {
                    runCatching { publishModuleLines() }
                    // 1_800_000 ms is 30 minutes.
                    delay(1_800_000L)
                }
            }
        }
        // This is set after the node, relay and network have been set up above.
        Tunnels.onChange = { onTunnelChanged() }
        corner?.let { c ->
            appScope.launch {
                lock.locked.collect { if (it) c.clear() }
            }
            appScope.launch {
                prefs.version.collect { c.recheck() }
            }
        }
        contour.useLocal()

        // If the saved active id matches no login, the first one is used. With no logins, nothing
        // is activated and the client stays null.
        val (list, active) = credentials.loadAccounts()
        accounts = list
        _servers.value = list.map { Accounts.entry(it) }
        val account = list.firstOrNull { it.id == active } ?: list.firstOrNull()
        account?.let { activate(it.credentials, it.id) }
    }

    val actionLinks by lazy { ActionLinks(File(this.dataDir, "action-link-key")) }
    private val remoteNotices = RemoteAccess.NoticeThrottle()
    /**
     * The key file is read on first use, not when the container is built.
     */
    val remoteNoticeButtons by lazy {
        listOf("Не показывать" to actionLinks.sign("zenmerex://remote-access-notices?off=1"))
    }
    private val remoteAccessWatch =
        RemoteAccess.watch(
            appScope,
            DesktopPaths.nodeDir,
            ::onRemoteRequest,
            ::onRemoteEvent,
        )

    /** Every 30 seconds, sums up the remote actions that are due into the inbox and a toast. */
    private val remoteNoticesSummary =
        appScope.launch {
            while (true) {
                delay(30_000L)
                // A tick with nothing due, or with the notices turned off, shows nothing.
                val n = remoteNotices.due() ?: continue
                if (!desktopPrefs.remoteAccessNotices) continue
                // The current time in the id makes each summary its own inbox entry. With no
                // client, only the toast is shown.
                _client.value?.inbox?.addSystem(
                    "remote:${System.currentTimeMillis()}",
                    "Удалённый доступ: " + actions(n) + " за 10 мин",
                    "«Этот компьютер» → «Безопасность» → «Журнал удалённого доступа»",
                    "security",
                )
                WindowsToast.show(
                    "Удалённый доступ: " + actions(n) + " за 10 мин",
                    "Подробнее — «Этот компьютер» → «Безопасность» → «Журнал удалённого доступа»",
                    "zenmerex://packages",
                    remoteNoticeButtons,
                    true,
                    tag = "remote-access",
                    fallback = { AppLog.w("RemoteAccess", "the summary could not be shown") },
                )
            }
        }

    /** Corner notices show only when the popups exist and the user has them switched on. */
    internal fun cornerOn(): Boolean = corner != null && desktopPrefs.cornerNotices

    fun cancelAddServer() { _adding.value = false }

    /** Persist the saved-account list + active id to the credential store, and let [_servers] reflect it. */
    private fun persist() {
        // Save first, then publish, so observers of _servers never see a list the store hasn't
        // written.
        credentials.saveAccounts(accounts, _activeId.value)
        _servers.value = accounts.map { Accounts.entry(it) }
    }

    val relay: RelayHost get() = nodeRunner.relay

    /**
     * An offer needs all of these: a signed-in client, a local relay config, the active account on
     * that relay, and a published tunnel identity. Any missing piece yields null.
     */
    fun phoneOffer(): ContourPairing.Offer? {
        val creds = _client.value?.creds ?: return null
        val local = relay.config() ?: return null
        if (!accountOnOwnServer()) return null
        val identity = nodeRunner.tunnel.publicIdentity() ?: return null
        // Rejects a tunnel identity whose node id differs from the relay config's, so the phone is
        // never pointed at a different node.
        if (identity.nodeId != local.nodeId) return null
        return ContourPairing.Offer(creds, identity.nodeId, identity.publicKey, identity.pin)
    }

    fun accountOnOwnServer(): Boolean {
        val creds = _client.value?.creds ?: return false
        val local = relay.config() ?: return false
        // Only the account URL is normalized; the relay's publicUrl is compared as stored.
        return AuthService.normalizeServerUrl(creds.serverUrl) == local.publicUrl
    }

    val tunnelState: StateFlow<NodeTunnelAgent.State> get() = nodeRunner.tunnel.state

    suspend fun setUpContour(progress: (ClosedContour.Progress) -> Unit): ClosedContour.Result {
        contourSetupOpen.value = true
        // The flag is cleared only on failure; after a successful setup it stays true, and
        // forgetAbandonedContour passes it to ClosedContour.abandoned.
        return try { contour.setUp(progress) } catch (error: Throwable) {
            contourSetupOpen.value = false
            throw error
        }
    }

    /** The contour state the page reads (null without a local relay config). */
    fun contourView(): ContourView? {
        val local = relay.config() ?: return null
        val signedIn = accounts.any {
            AuthService.normalizeServerUrl(it.credentials.serverUrl) == local.publicUrl
        }
        return ContourView(_nodeView.value.relay, signedIn, local.publicUrl)
    }

    fun retryContourRelay() {
        relay.retry()
        appScope.launch {
            // Failures are swallowed, so a retry that can't reconcile leaves the node view as it
            // was.
            runCatching { reconcileNode() }
        }
    }

    /**
     * The account counts as made once this secret file exists; nothing else is checked.
     */
    private fun contourAccountMade() = File(dataDir, "contour-secret.bin").isFile

    /** Forgets the local relay once [ClosedContour.abandoned] judges the contour abandoned. */
    private fun forgetAbandonedContour() {
        val local = relay.config() ?: return
        val servers = accounts.map { AuthService.normalizeServerUrl(it.credentials.serverUrl) }
        // The saved servers are normalized the same way as in accountOnOwnServer, so the match
        // against publicUrl is consistent.
        if (ClosedContour.abandoned(local.publicUrl, contourSetupOpen.value, contourAccountMade(),
                servers, relay.inUse())
        ) relay.forget()
    }

    /**
     * Set for a move and on shutdown before the stop waits on the reconcile lock, so the flag is
     * already up while a running reconcile still holds that lock.
     */
    @Volatile
    private var nodeOffForMove = false

    /** Moves this install to [root]. Only an installed (jpackage) app can be moved. */
    suspend fun moveInstall(root: File?, say: (InstallMove.Stage) -> Unit): Boolean {
        // This property is set only when the app runs from its installed launcher, so a run
        // without it reports a failure and returns false.
        val app = System.getProperty("jpackage.app-path")?.let(::File)
            ?: return say(InstallMove.Stage.Failed("Перенести можно только установленный ZenmeRex")).let { false }
        return InstallMove.move(
            root = root,
            now = DesktopPaths.places,
            programDir = app.parentFile,
            exe = app,
            serviceOn = NodeServiceTask.installed(),
            env = System::getenv,
            installer = { progress -> InstallMove.channelInstaller(DesktopPaths.updatesDir, progress) },
            // The node is stopped and its lock released under the reconcile lock, so it is not restarted mid-move.
            stopNode = { nodeOffForMove = true; reconciling.withLock { if (nodeLock.held) { nodeRunner.stop(); nodeLock.release() } } },
            resumeNode = { nodeOffForMove = false },
            launch = ::keepForMove,
            // A daemon thread forces the exit if the regular exit path does not end the process in time.
            exit = { Thread({ Thread.sleep(30_000); exitProcess(0) }).apply { isDaemon = true }.start(); onExit?.invoke() ?: exitProcess(0) },
            say = say,
        )
    }

    /** Removes this install, optionally with its data. Only an installed (jpackage) app can be removed. */
    fun removeHere(withData: Boolean, say: (InstallMove.Stage) -> Unit): Boolean {
        // Unlike a move, a removal without the property returns false without reporting a stage.
        val app = System.getProperty("jpackage.app-path")?.let(::File)
            ?: return false
        return InstallMove.remove(
            withData = withData, places = DesktopPaths.places, exe = app,
            launch = ::keepForRemove,
            // A daemon thread forces the exit if the regular exit path does not end the process in time.
            exit = {
                Thread({ Thread.sleep(30_000); exitProcess(0) }).apply { isDaemon = true }.start()
                onExit?.invoke() ?: exitProcess(0)
            },
            say = say,
        )
    }

    /**
     * With the node lock held here, the runner knows its own sessions; otherwise only the client's
     * view of this machine can tell.
     */
    private suspend fun agentsBusy(): Boolean =
        if (nodeLock.held) nodeRunner.sessionsBusy() != false else agentsAnsweringHere()

    private fun agentsAnsweringHere(): Boolean = agentsAnsweringNames().isNotEmpty()

    /** Titles of the chats whose agents are working on this machine right now. */
    fun agentsAnsweringNames(): List<String> {
        // Without a machine id or a client, nothing counts as working here, so no confirmation is
        // asked on that account.
        val machine = ownMachineId() ?: return emptyList()
        val client = _client.value ?: return emptyList()
        // Several sessions with the same chat title give a single name.
        return client.sessions.value.values
            .filter { it.machineId == machine && it.isWorking() }
            .map { Assistants.chatTitle(client.accountSettings.value, it) }
            .distinct()
    }

    /** The title of the chat with this id, if the client knows it. */
    private fun chatName(id: String): String? {
        val client = _client.value ?: return null
        val title = client.sessions.value[id] ?: return null
        return Assistants.chatTitle(client.accountSettings.value, title)
    }

    /** The node version on the update channel, else the latest one the updater has recorded. */
    private fun nodeChannelVersion(): String? =
        appUpdater.channelNode.value?.version ?: NodeUpdater.read(node.root)?.latest

    /** The update model of the installed node, or null when no node is installed. */
    private fun nodeModel(): NodeUpdateView.Model? {
        // No installed node gives no model at all, even when a channel version is known.
        val installed = node.installed()?.version ?: return null
        // A node with no recorded updater state is treated as a fresh default state.
        val st = NodeUpdater.read(node.root) ?: NodeUpdater.State()
        return nodeUpdateModel(st, installed, appUpdater.channelNode.value?.version,
            withApp = UpdateNotices.items.value.any { it.app })
    }

    fun nodeUpdateModel(
        st: NodeUpdater.State,
        installed: String?,
        channel: String?,
        withApp: Boolean,
    ): NodeUpdateView.Model {
        val model = NodeUpdateView.of(
            NodeUpdater.run { st.toShared(installed) }, installed, channel, withApp,
            nodeUpdateAsked(st), System.currentTimeMillis(), ::chatName,
        )
        // With a relay configured here, going back to the previous version is not offered.
        return if (model.back != null && relay.config() != null) model.copy(back = null) else model
    }

    private fun nodeUpdateAsked(st: NodeUpdater.State): NodeUpdateView.Asked? {
        val at = NodeUpdater.askedNotTaken(node.root, st) ?: return null
        // Agents off here and no local relay means the asked update waits, and the message says it
        // waits until agents are turned on.
        val off = !desktopPrefs.agentsHere && relay.config() == null
        val back = NodeUpdater.backAsked(node.root)
        return NodeUpdateView.Asked(
            at,
            if (off) {
                if (back) "Агенты на этом компьютере выключены — вернуть прежнюю версию можно, когда вы их включите"
                else "Агенты на этом компьютере выключены — ZenmeRex на компьютере обновится, когда вы их включите"
            } else null,
            back,
        )
    }

    /** Asks the node updater for an update, or with [back] for the previous version. */
    fun updateNodeNow(force: Boolean, retry: Boolean = false, back: Boolean = false) {
        // For example, a forced update logs "update of ZenmeRex on this computer asked (now)".
        AppLog.i("Node", "${if (back) "the version before" else "update"} of ZenmeRex on this computer asked" +
            (if (force) " (now)" else "") + if (retry) " (try again)" else "")
        // A retry is dropped when going back, so a back request never counts as a retry.
        NodeUpdater.requestUpdateNow(node.root, force, retry && !back, back)
    }

    /** Whether the button has to be confirmed first: on ConfirmNow, or while agents are working here. */
    fun nodeUpdateAsks(model: NodeUpdateView.Model): Boolean =
        model.action == NodeUpdateView.Action.ConfirmNow || agentsAnsweringHere()

    /** Runs the action of the node update button. */
    fun nodeButton(model: NodeUpdateView.Model) = updateNodeNow(
        force = model.action == NodeUpdateView.Action.SwitchNow,
        retry = model.action == NodeUpdateView.Action.TryAgain,
        back = model.goingBack,
    )

    /**
     * The route is looked up by the host of the server address, not by the full address.
     */
    private fun nodeRoute(server: String): TunnelRoute? = prefs.tunnelRoute(hostOf(server))

    private fun nodeSettings(): NodeSettings {
        val server = desktopPrefs.nodeServer
        val local = relay.config()
        val agentsHere = desktopPrefs.agentsHere
        // A tunnel link only for a server other than this machine's own relay.
        val link = server
            ?.takeIf { it != local?.publicUrl }
            ?.let { nodeRoute(it)?.link() }
        val contour = local?.let { NodeContour(relay = "127.0.0.1:${it.port}") }
        return NodeSettings(agentsHere, server, link, contour, local != null)
    }

    /** The settings last written to disk — skip the write when nothing changed. */
    private var writtenSettings: NodeSettings? = null

    /**
     * Every caller, including each tunnel change, queues on this mutex, so rounds never overlap.
     */
    private suspend fun reconcileNode() = reconciling.withLock messy@{
            // The round is dropped, not delayed, while the folder moves; a later trigger must run
            // it again.
            if (nodeOffForMove) return@messy
            val dir = DesktopPaths.nodeDir
            forgetAbandonedContour()
            val settings = nodeSettings()
            // writtenSettings moves only when the write succeeds, so a failed write is retried
            // next round.
            if (settings != writtenSettings) {
                runCatching {
                    NodeSettings.write(dir, settings)
                    writtenSettings = settings
                }
            }
            val serviceAlive = NodeServiceTask.alive(dir)
            // The app holds the lock and a background service is taking over: step back.
            if (serviceAlive && nodeLock.held && nodeRunner.handOver()) {
                nodeLock.release()
                AppLog.i("Node", "handed the node to the background service")
                updateNodeView()
                return@messy
            }
            // If a background service is running, the app takes nothing this round; otherwise
            // it takes the lock if it can.
            if (!nodeLock.held && (serviceAlive || !nodeLock.tryAcquire())) {
                updateNodeView()
                return@messy
            }
            // Settings reach the runner even when both the node and the relay are off; only the
            // ticks below are skipped.
            nodeRunner.apply(settings)
            if (!settings.enabled && !settings.ownRelay) { updateNodeView(); return@messy }
            // The image first, then the relay, then the view — each on its own, so one that
            // cannot work this round does not keep the rest waiting.
            runCatching { nodeUpdater.tick() }.onFailure { AppLog.w("Node", "node update", it) }
            runCatching { nodeRunner.tick() }.onFailure { AppLog.w("Node", "relay copy", it) }
            updateNodeView()
    }

    internal fun updateNodeView() {
        val dir = DesktopPaths.nodeDir
        val alive = NodeServiceTask.alive(dir)
        _nodeView.value = if (nodeLock.held) NodeView(
            node.state.value,
            (nodeRunner.runningVersion ?: node.installed()?.version),
            "app", alive, relay.state.value,
        ) else {
            // A status file older than 30 seconds counts as absent. With at = now − 31_000, the
            // view falls back to empty states and the installed version, with no owner.
            val status = NodeStatus.read(dir)?.takeIf { System.currentTimeMillis() - it.at < 30_000 }
            NodeView(
                status?.state ?: NodeHost.State(),
                status?.version ?: node.installed()?.version,
                status?.by, alive,
                status?.relay ?: RelayHost.State(),
            )
        }
    }

    private fun onTunnelChanged() { appScope.launch { reconcileNode() } }

    /**
     * Lays out the computer's own line for the shared notice surface. Returns whether an
     * update is under way or has been asked for.
     */
    private fun publishNodeLine(): Boolean {
        val m = nodeModel()
        // Release notes are shown only when their version equals the offered one, so stale notes
        // for another release stay hidden.
        val releaseNotes = appUpdater.channelNode.value
        val offered = m?.offered
        // Without a model or an offered version the item is null, which clears the "node" line.
        val item = if (m != null && offered != null) {
            UpdateNotices.Item(
                key = "node",
                title = "ZenmeRex на компьютере",
                version = offered,
                notes = releaseNotes?.notes?.takeIf { releaseNotes?.version == offered },
                status = m.status,
                update = if (m.action == NodeUpdateView.Action.Now ||
                    m.action == NodeUpdateView.Action.Retry ||
                    m.action == NodeUpdateView.Action.TryAgain
                ) {
                    { updateNodeNow(false, m.action == NodeUpdateView.Action.TryAgain, m.goingBack) }
                } else null,
                progress = m.progress,
                updateNow = { updateNodeNow(true, m.action == NodeUpdateView.Action.TryAgain, m.goingBack) },
                busy = { nodeUpdateAsks(m) },
                hurry = m.action == NodeUpdateView.Action.ConfirmNow ||
                    m.action == NodeUpdateView.Action.SwitchNow,
                retry = m.action == NodeUpdateView.Action.Retry,
                tryAgain = m.action == NodeUpdateView.Action.TryAgain,
                whose = { m.answering.ifEmpty { agentsAnsweringNames() } },
                hurryLabel = when {
                    m.action == NodeUpdateView.Action.SwitchNow -> "Обновить сейчас"
                    m.goingBack -> "Прервать и вернуть"
                    else -> "Прервать и обновить"
                },
            )
        } else null
        UpdateNotices.set("node", item)
        // This can be true even when no line is shown, because an asked-for update counts.
        return m?.progress != null || NodeUpdater.updateAsked(node.root)
    }

    internal fun publishAppLine() {
        val wait = appInstall.waiting.value as InstallWhenFree.Wait
        // Подтверждение нужно, когда ждём агентов или узел просит
        // подтвердить либо переключиться сейчас.
        val destructive = wait == InstallWhenFree.Wait.Agents ||
            (wait == InstallWhenFree.Wait.Along && nodeModel()?.action.let {
                it == NodeUpdateView.Action.ConfirmNow || it == NodeUpdateView.Action.SwitchNow
            })
        // The SwitchNow label applies only while waiting along with the node; every other case
        // gets the interrupt label.
        val action = when {
            wait != InstallWhenFree.Wait.Along -> "Прервать и обновить"
            nodeModel()?.action == NodeUpdateView.Action.SwitchNow ->
                "Обновить сейчас"
            else -> "Прервать и обновить"
        }
        UpdateNotices.set(key = "app", item = AppUpdater.line(
            status = appUpdater.status.value,
            installed = PlatformInfo.versionName,
            waiting = appInstall.note(),
            onDownload = appUpdater::checkNow,
            onOpenLog = ::handleInstallerFile,
            onUpdateNow = { appInstall.request(force = true) },
            busy = {
                agentsAnsweringHere() ||
                    nodeModel()?.action == NodeUpdateView.Action.ConfirmNow
            },
            canHurry = destructive,
            whose = {
                // Список из модели узла; пуст или модели нет — локальная проба.
                nodeModel()?.answering
                    ?.takeIf { it.isNotEmpty() } ?: agentsAnsweringNames()
            },
            hurryLabel = action,
            onUpdate = { appInstall.request() },
        ))
    }

    /** Публикует линию на каждый установленный модуль с доступным обновлением
     *  и гасит линии модулей, которых больше нет. */
    internal suspend fun publishModuleLines() {
        val c = client.value
        val id = ownMachineId()
        // Без клиента или id машины модулей нет — все прежние линии гасим.
        // Ответ статуса не Ok — линии не трогаем.
        val modules = if (c != null && id != null) {
            (NodeModules.status(c, id) as? NodeModules.Status.Ok)?.modules ?: return
        } else {
            emptyList()
        }
        // The filter keeps only modules with a non-null availableVersion, which the !! below
        // relies on.
        val lines = modules.filter {
            it.installed && it.updateAvailable && it.availableVersion != null
        }.associate { m ->
            "module:${m.id}" to UpdateNotices.Item(
                key = "module:${m.id}",
                title = m.title,
                version = m.availableVersion!!,
                notes = m.notes,
                status = m.takeIf { it.state == NodeModules.State.Downloading || it.state == NodeModules.State.Checking }
                    ?.let(NodeModules::progressLine),
                update = if (m.canUpdate && c != null && id != null) {
                    { appScope.launch { installModuleThenPublish(c, id, m, this@DesktopContainer) }; Unit }
                } else null,
            )
        }
        (moduleLines - lines.keys).forEach { UpdateNotices.set(it, null) }
        lines.forEach { (k, v) -> UpdateNotices.set(k, v) }
        moduleLines = lines.keys
    }

    // Заметка центра обновлений по статусу обновления приложения; в Idle её нет.
    internal fun updateNote(st: AppUpdater.Status): UpdateCenter.Note? = when (st.phase) {
        AppUpdater.Phase.Idle -> null
        AppUpdater.Phase.Checking -> UpdateCenter.Note(
            text = "Проверяем…",
            action = null,
            kind = UpdateCenter.Kind.Checking,
            onAction = null,
        )
        // Example: latest 2.1, progress 40, message null gives "Скачиваю 2.1 · 40%".
        AppUpdater.Phase.Downloading -> UpdateCenter.Note(
            text = "Скачиваю ${st.latest}${st.progress?.let { " · $it%" } ?: ""}" +
                st.message?.let { ". $it" }.orEmpty(),
            action = null,
            kind = UpdateCenter.Kind.Checking,
            onAction = null,
        )
        AppUpdater.Phase.Ready -> UpdateCenter.Note(
            text = st.message ?: "Готова версия ${st.latest}",
            action = "Установить и перезапустить",
            kind = UpdateCenter.Kind.Info,
            onAction = { appInstall.request() },
        )
        AppUpdater.Phase.Installing -> UpdateCenter.Note(
            text = "Устанавливаю ${st.latest} — ZenmeRex перезапустится",
            action = null,
            kind = UpdateCenter.Kind.Checking,
            onAction = null,
        )
        AppUpdater.Phase.Failed -> UpdateCenter.Note(
            text = st.message ?: "Не удалось проверить обновления",
            action = "Повторить",
            kind = UpdateCenter.Kind.Failed,
            onAction = appUpdater::checkNow,
        )
    }

    /** Включает агентов на этой машине для [expectedClient]. Если учётная
     *  запись сменилась или входа нет — бросает IllegalStateException. */
    suspend fun enableAgentsHere(
        expectedClient: HappierClient? = _client.value,
    ) {
        // Compared by reference, so a new client with the same credentials still counts as a
        // different account; the default argument captures the client at call time.
        if (expectedClient !== _client.value)
            error("Учётная запись изменилась")
        val creds = expectedClient?.creds ?: error("Сначала войдите в аккаунт")
        linkNode(creds)
        // Пока шла привязка, учётная запись могла смениться.
        if (expectedClient !== _client.value)
            error("Учётная запись изменилась")
        // Preferences change only after linkNode returned and the account is unchanged; if
        // linkNode throws, nothing is stored.
        desktopPrefs.agentsHere = true
        desktopPrefs.initialNodeApplied = true
        reconcileNode()
    }

    suspend fun disableAgentsHere() {
        // Preferences are written before reconcileNode so it sees the new setting.
        desktopPrefs.agentsHere = false
        desktopPrefs.initialNodeApplied = true
        reconcileNode()
    }

    /**
     * Each of these is held only so the next activation can stop or cancel it.
     */
    private var connectionWatch: Job? = null

    private var watcher: AgentEventWatcher? = null

    private var packageWatch: PackageWatch? = null

    private var firstInstall: Job? = null

    /** Install a node-bundle on the IO dispatcher, then reconcile the node state. */
    suspend fun installNode(zip: File, progress: (Int, Int) -> Unit = { _, _ -> }): NodeHost.Installed {
        val installed = withContext(Dispatchers.IO) { node.install(zip, progress = progress) }
        // Reconcile runs after the install returns, back on the caller's context.
        reconcileNode()
        return installed
    }

    /** Bring the shell up for this account, tearing the previous one down first. */
    private fun activate(c: Credentials, accountId: String) {
        // The now-playing registry belonged to the account being left.
        NowPlaying.forget()
        // Player files go under a per-account directory, player-accounts/<accountId>, in the cache
        // dir.
        NowPlaying.accountFiles(PlayFiles(File(DesktopPaths.cacheDir, "player-accounts/$accountId")))
        _activeId.value = accountId
        connectionWatch?.cancel()
        _outbox.value?.stop()
        watcher?.stop()
        packageWatch?.stop()
        // The people queue is released while the old client is still running, before it is
        // stopped.
        _client.value?.let { PeopleOutbox.release(it) }
        _client.value?.stop()
        corner?.clear(true)

        // The proxy tunnel belongs to the account it was chosen for: set here, after the old
        // client stopped but before the new one starts.
        Tunnels.use(listOfNotNull(prefs.tunnelRoute(hostOf(c.serverUrl))))

        // The active identity drives the client's cache directory (cache-v1).
        val key = c.cacheKey()
        val client = HappierClient(c, File(DesktopPaths.cacheDir, "cache-v1/" + key))
        // The local proof reaches the client before it starts.
        client.setLocalProof { activateMachine(it) }
        // The people view's queue store is opened before the client is published.
        PeopleOutbox.open(client, peopleKeep(prefs, accountId, File(DesktopPaths.dataDir, "people-outbox")))
        // The client is published after its local proof and queue store are set, but before
        // options are set and it starts.
        _client.value = client
        installChatMusicSources(client)
        // The options resolve the resume policy and the upload settings on each use.
        client.setOptions { ClientOptions(prefs.resumePolicy, prefs.uploadLocation, prefs.uploadDir) }
        client.setLegacyInbox { prefs.inboxFeedJson }
        client.start()
        // The previous account's installer job is cancelled so it does not keep running against
        // the old client.
        firstInstall?.cancel()
        // The installer plan shows its own window, so it is skipped headless.
        if (!headless && NodeServiceTask.available) firstInstall = appScope.launch(Dispatchers.IO) { applyInstallerPlan(this@DesktopContainer, client, this@DesktopContainer::ownMachineId) }
            // These run whether or not the installer job was launched. The outbox is adopted under
            // the same key that names the client's cache directory, and that happens before the
            // outbox starts.
            prefs.adoptOutbox(accountId, key)
            startOutbox(client, accountId)
        // Agent events are turned into tray messages by the watcher.
            val w = AgentEventWatcher(prefs, client) { activateEvent(it) }
            w.start()
            // Kept so the next activation stops this watcher.
            watcher = w
            client.setOnWorkNotice { onWorkNotice(client, accountId, it) }
            // The chat-shown hook and the package watch are registered only with a display.
            if (!headless) ForegroundChat.onChatShown = { onChatGone(it) }
            // Local sends are handled before the relay.
            PushCheck.local = { title, text -> onPersonNotice(title, text) }
            if (!headless) {
                PackageWatch(client, appScope, { onPackageEvent(it) }, feed = client.inbox).also { w -> w.start(); packageWatch = w }
            }
        AppLog.i("Desktop", "signed in to ${c.serverUrl}")
    }

    /** The current delivery decisions for tray messages. */
    private fun showNow(): ShowNow = ShowNow(_activeId.value, lock.contentHidden(), NotificationThreads::readCount, ForegroundChat::isSessionVisible) { previewOn(it) }

    /** Stamps a message for the account and emits it unless the stamp suppresses it. */
    internal fun emit(m: TrayMessage, account: String? = _activeId.value) {
        // tryEmit never suspends. If the flow's buffer is full, the message is dropped instead of
        // blocking the caller.
        stamped(m, account, showNow())?.let(messages::tryEmit)
    }

    /** Decides how a message is presented before it is shown; [offer] is asked where a choice exists. */
    fun beforeShowing(m: TrayMessage, offer: (TrayMessage) -> Boolean = ::holdNothing): TrayMessage? = presentationNotice(m, showNow(), offer)

    private fun onEvent(e: AgentEvent) {
        // Events that arrive while no watcher is set are dropped.
        val w = watcher ?: return
        val s = e.session
        val account = _activeId.value
        // This is a lambda, so the assistant is looked up only for messages that show it.
        val who = { w.assistantVoice(s)?.name ?: s.title }
        val from = w.lockedFrom(e)
        if (from != null) {
            // Заблокированный чат: в трей уходит только нейтральное уведомление без содержимого
            if (e is AgentEvent.Done && e.more) return
            if (e is AgentEvent.Message) {
                appScope.launch {
                    val told = runCatching { w.friendNewsToTell(s.id) }.getOrNull()
                    // The account is read before the coroutine suspends, so if the active account
                    // changes while the news is fetched, the locked notice is dropped instead of
                    // shown under the new account.
                    if (told != null && told.messages.isNotEmpty() && _activeId.value == account) {
                        emit(
                            TrayMessage(
                                title = "ZenmeRex",
                                text = AppLock.lockedNotice(from),
                                sessionId = s.id,
                                attention = false,
                                quiet = w.quietFor(s) || e.caughtUp || !w.ringsNow(s.id, calling = told.calling),
                                tag = "locked:${s.id}",
                            ),
                            account,
                        )
                    }
                }
                // Returning here keeps a locked Message from also reaching the immediate neutral
                // emit below, which would show it without the news check.
                return
            }
            emit(
                TrayMessage(
                    title = "ZenmeRex",
                    text = AppLock.lockedNotice(from),
                    sessionId = s.id,
                    attention = w.lockedAttention(e),
                    quiet = w.quietNow(),
                    tag = "locked:${s.id}",
                )
            )
            return
        }
        when (e) {
            is AgentEvent.Request -> {
                // Both parts give "first: second", one part gives just that part, and none gives
                // an empty body.
                val body = listOfNotNull(e.described.first, e.described.second).joinToString(": ")
                // Only permissions carry a requestId, so questions get no request action.
                emit(
                    TrayMessage(
                        title = if (e.isQuestion()) "Вопрос · ${s.title}"
                                else "Нужно разрешение · ${s.title}",
                        text = w.preview(body),
                        sessionId = s.id,
                        attention = true,
                        requestId = e.requestId.takeIf { !e.isQuestion() },
                        quiet = w.quietNow(),
                        previewBy = NotifyCategory.Work,
                        from = who(),
                    ),
                )
            }
            is AgentEvent.Resolved -> {
                corner?.dismissRequest(s.id, e.requestId)
            }
            is AgentEvent.ReadElsewhere -> ForegroundChat.chatShown(s.id)
            is AgentEvent.Gone -> {
                corner?.dismissMessages(s.id, e.keys)
                // все сообщения ушли — системный тост этой сессии больше не нужен
                if (e.left.isEmpty() && !headless) WindowsToast.remove(s.id)
            }
            is AgentEvent.Done -> appScope.launch { AgentDoneNotifier(e, this@DesktopContainer, account ?: return@launch, w, s)() }
            is AgentEvent.Issue -> {
                val (t, b) = AgentEventWatcher.issueText(
                    s,
                    client.value?.continuesByItself(s) ?: false,
                )
                emit(
                    TrayMessage(
                        title = t,
                        text = w.preview(b),
                        sessionId = s.id,
                        attention = true,
                        quiet = w.quietNow(),
                        previewBy = NotifyCategory.Work,
                        from = who(),
                    ),
                )
            }
            is AgentEvent.Message -> appScope.launch { notifyFriendMessage(w, s, this@DesktopContainer, account ?: return@launch, e) }
            // an edited message re-tells its card in place
            is AgentEvent.Edited -> emit(
                TrayMessage(
                    title = s.title,
                    text = w.preview(e.lines.joinToString("\n") { it.text }),
                    sessionId = s.id,
                    attention = false,
                    quiet = true,
                    tag = s.id,
                    update = true,
                    texts = e.lines.filter { it.key == e.key }.map { it.text },
                    textKeys = listOf(e.key),
                    previewBy = NotifyCategory.of(s, client.value?.accountSettings?.value),
                ),
            )
            is AgentEvent.PeerHold -> emit(
                TrayMessage(
                    title = "Сообщение из чата «${e.sender}» · ${s.title}",
                    text = w.preview(e.preview),
                    sessionId = s.id,
                    attention = true,
                    requestId = e.requestId,
                    quiet = w.quietNow(),
                    previewBy = NotifyCategory.Work,
                    from = who(),
                ),
            )
        }
    }

    /**
     * The old watch is cancelled and the old outbox stopped before the new one is built, so two
     * senders never run at once. The new outbox is published and started before its watch is
     * launched.
     */
    private fun startOutbox(client: HappierClient, account: String) {
        connectionWatch?.cancel()
        _outbox.value?.stop()
        val outbox = accountOutbox(appScope, client, prefs, account)
        _outbox.value = outbox
        outbox.start()
        connectionWatch = appScope.launch { client.watchOutbox(outbox) }
    }

    // Число со словом «действие» в нужной форме
    private fun actions(n: Int): String {
        // For example, 1 and 21 give "действие", 2 and 34 give "действия", 11, 12 and 25 give
        // "действий". A negative n has a negative remainder, so it always gets "действий".
        val word = when {
            n % 10 == 1 && n % 100 != 11 -> "действие"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "действия"
            else -> "действий"
        }
        return "$n $word"
    }

    internal fun ownMachineId(): String? {
        // Значение кэшируется на минуту, чтобы не читать файл CLI при каждом вызове
        ownMachine?.let { (at, id) ->
            if (System.currentTimeMillis() - at < 60_000L) return id
        }
        // A failed or empty read is cached as null too, so the file is not read again for a
        // minute.
        val id = runCatching { NodeRemote.readCliLink(DesktopPaths.cliHome, null)?.machineId }.getOrNull()
        ownMachine = System.currentTimeMillis() to id
        return id
    }

    @Volatile
    private var ownMachine: Pair<Long, String?>? = null

    @Volatile
    var openNotified: ((String) -> Boolean)? = null

    /** A link that came in while the lock hid the content; it is handled once the lock is off. */
    @Volatile internal var afterUnlock: String? = null

    /** Watches the lock for the kept link. */
    private var afterUnlockWatch: Job? = null

    /** Handles a link of this app. Unless [trusted], a link must carry this app's key
     *  before it acts. */
    fun handleLink(link: String, trusted: Boolean = false): Boolean {
        // A link that is not a valid URI is not handled.
        val uri = runCatching { URI(link) }.getOrNull() ?: return false
        // Parts without "=" or with an empty name are dropped, values are URL-decoded, and a
        // repeated name keeps its last value, so "session=a&x&session=b" gives only session=b.
        val q = (uri.rawQuery ?: "").split('&').mapNotNull { part ->
            val i = part.indexOf('='); if (i <= 0) null
            else part.substring(0, i) to URLDecoder.decode(part.substring(i + 1), "UTF-8")
        }.toMap()

        if (!trusted && !actionLinks.mayAct(uri.host, q)) {
            AppLog.w("Links",
                "a link «${uri.host}» without this app's key — not acted on")
            // Without the key only the session is opened.
            val session = q["session"] ?: return uri.host == "remote-access"
            inbox.openSession.value = session
            return true
        }
        if (uri.host == "packages") {
            return true
        }
        // While the lock hides the content, acting links wait until it is taken off.
        if (uri.host in ActionLinks.ACTING_HOSTS && lock.contentHidden()) {
            // Only one link is kept; a newer acting link that arrives while the content is hidden
            // replaces the earlier one.
            afterUnlock = link
            q["session"]?.let { inbox.openSession.value = it }
            // One watch serves every kept link, so repeated links while locked start no further
            // collectors.
            if (afterUnlockWatch == null) {
                afterUnlockWatch = appScope.launch {
                    // The kept link goes through handleLink again untrusted, so it must still
                    // carry this app's key once the lock is off.
                    lock.locked.first { !it }
                    afterUnlockWatch = null
                    val kept = afterUnlock
                    afterUnlock = null
                    kept?.let { link -> handleLink(link) }
                }
            }
            return true
        }
        // Turns the remote-access notices on or off.
        if (uri.host == "remote-access-notices") {
            // Only off=1 turns the notices off; a missing or other value turns them on.
            desktopPrefs.remoteAccessNotices = (q["off"] != "1")
            AppLog.i("RemoteAccess", "notices ${if (desktopPrefs.remoteAccessNotices) "on" else "off"} from a notice")
            return false
        }
        // Answers a remote-access request from a notice.
        if (uri.host == "remote-access") {
            // Anything but allow=1 counts as a refusal; without a request nothing is decided, but
            // the link still counts as handled.
            q["request"]?.let { RemoteAccess.decide(DesktopPaths.nodeDir, it, allow = q["allow"] == "1") }
            return true
        }
        if (uri.host == "table") {
            if (TableLinks.read(link) == null) return false
            inbox.openTable.value = link
            return true
        }
        val sessionId = q["session"] ?: return false
        return when (uri.host) {
            "open" -> {
                // openNotified may take the session itself; then nothing more is opened here.
                if (!lock.contentHidden() && openNotified?.invoke(sessionId) == true) return false
                inbox.openSession.value = sessionId
                true
            }
            "allow", "deny" -> {
                // The request is answered in the background.
                val result = q["request"] ?: return false
                val client = _client.value ?: return false
                appScope.launch { handleLinkAction(client, sessionId, result, uri, container = this@DesktopContainer) }
                // Returns before the answer is sent; the launched action finishes on its own.
                false
            }
            else -> false
        }
    }

    fun login(c: Credentials, fromPhone: Boolean = false) {
        val (next, acct) = Accounts.upsert(accounts, c)
        accounts = next
        _adding.value = false
        activate(c, acct.id)
        // Signed in from the phone: the setup plans are told.
        if (fromPhone) _client.value?.setupPlans?.signedInFromPhone()
        persist()
    }

    fun logout() {
        // Stop a first install that is still running.
        firstInstall?.cancel()
        // Looked up before the active id is cleared, since the cache and account removal below
        // need it.
        val leaving = accounts.find { it.id == _activeId.value }
        // Stop watching this account's connection.
        connectionWatch?.cancel()
        // Playback and the mini video belong to the leaving account.
        NowPlaying.forget()
        VideoHost.closeMini()
        // Unsent lines of this account are dropped.
        _outbox.value?.let { it.stop(); it.clear() }
        _outbox.value = null
        watcher?.stop(); watcher = null
        // Release the people outbox before the client stops.
        _client.value?.let { PeopleOutbox.release(it, forget = true) }
        _client.value?.stop()
        corner?.clear(forget = true)
        // Delete the leaving account's cache.
        leaving?.let { File(DesktopPaths.cacheDir, "cache-v1/" + it.credentials.cacheKey()).deleteRecursively() }
        _client.value = null
        // The other accounts stay; switch to the first of them.
        accounts = accounts.filter { it.id != leaving?.id }
        val next = accounts.firstOrNull()
        // Cleared first so that with no accounts left no account stays active.
        _activeId.value = null
        if (next != null) activate(next.credentials, next.id)
        persist()
    }

    /** A one-line memory report of the client and the corner popups. */
    fun memoryLine(): String =
        listOfNotNull(_client.value?.memoryLine(), corner?.memoryLine()).joinToString("; ")

    /** Flushes the settings, stops the client and lets go of the node. */
    fun shutdown() {
        store.flush()
        _client.value?.let {
            PeopleOutbox.release(it)
            it.stop()
        }
        // As for a move: the flag stays up and the node stops under the reconcile lock, so no
        // later round starts it again. Blocks the calling thread for at most 10 000 ms; the lock
        // is released whether the node finished or the wait ran out.
        nodeOffForMove = true
        runBlocking { withTimeoutOrNull(10_000) { reconciling.withLock { if (nodeLock.held) nodeRunner.stop() } } }
        nodeLock.release()
    }

    /** Reacts to a network change: checks or reconnects the socket and wakes the outbox. */
    private fun handleNetworkStep(step: NetworkRoute.Step) {
        val socket = _client.value?.socket
        // Only the check runs in the background; the outbox is woken for every step.
        if (step == NetworkRoute.Step.Check) appScope.launch { if (networkCheck()) socket?.reconnectNow() }
        else socket?.reconnectNow()
        _outbox.value?.onConnectivity()
    }

    /** Whether the server answers over the route now (after a wake or a route change), within ten seconds. */
    private suspend fun networkCheck(): Boolean {
        val server = _client.value?.creds?.serverUrl ?: return false
        return withTimeoutOrNull(10_000) { runCatching { Http.request("GET", "$server/v1/features", null) }.isSuccess } ?: false
    }

    /** Whether an update entry may go ahead: yes when a node update was asked, the node's
     *  version is unknown or not older than the entry's, or the node update along with it starts. */
    private fun nodeUpdateWanted(entry: UpdateChannel.Entry): Boolean {
        if (NodeUpdater.updateAsked(node.root)) return true
        val installed = node.installed() ?: return true
        val version = installed.version ?: return true
        // nodeAlong.start runs only when the installed node is older than the entry's version.
        return !NodeModules.nodeNewer(version, entry.version) ||
            nodeAlong.start(force = false)
    }

    /** The local node's token for this machine; null for other machines. */
    private fun activateMachine(machineId: String): String? =
        if (machineId == ownMachineId()) RemoteAccess.localToken(DesktopPaths.nodeDir) else null

    /** Passes a watcher event on to [onEvent]. */
    private fun activateEvent(e: AgentEvent) { onEvent(e) }

    /** Shows a work notice, but only while [client] and [accountId] are still the active ones. */
    private fun onWorkNotice(client: HappierClient, accountId: String, notice: WorkNotice) {
        val s = client.sessions.value[notice.sessionId]
        // Read once into a local so the check and the calls below all use the same watcher, even
        // if the field changes meanwhile.
        val w = watcher
        // Drops notices from a client or account that has since been replaced, and from sessions
        // that no longer exist, so a late notice never shows under the wrong account.
        if (_client.value === client && _activeId.value == accountId && s != null &&
            w != null && w.workNoticeAllowed(s)
        ) {
            // Without a voice, the session title serves as both sender name and avatar name.
            val voice = w.assistantVoice(s)
            emit(
                TrayMessage(
                    title = voice?.name ?: s.title,
                    from = voice?.name ?: s.title,
                    text = w.preview(s, notice.text),
                    attention = true,
                    quiet = w.quietFor(s) || w.quietNow(),
                    sessionId = s.id,
                    textKeys = listOf(notice.rowId),
                    assistant = true,
                    pack = voice?.pack,
                    previewBy = NotifyCategory.Assistants,
                    workNotice = notice,
                ),
                accountId
            )
        }
    }

    private fun onChatGone(sid: String) {
        WindowsToast.remove(sid)
        corner?.dismissChat(sid)
    }

    /** Shows a notice from a person; returns an error text when this computer shows no notifications. */
    private fun onPersonNotice(title: String, text: String): String? =
        if (headless) {
            "уведомления на этом компьютере выключены"
        } else {
            emit(
                TrayMessage(
                    title = title,
                    from = title,
                    text = text,
                    sessionId = "",
                    attention = true,
                    quiet = false,
                    previewBy = NotifyCategory.People,
                )
            )
            // Null means the notice was shown.
            null
        }

    private fun onPackageEvent(e: PackageWatch.PackageEvent) {
        emit(
            TrayMessage(
                title = e.title,
                text = e.text,
                sessionId = "",
                attention = false,
                quiet = true,
                link = "zenmerex://packages",
            )
        )
    }

    private fun previewOn(category: NotifyCategory): Boolean =
        prefs.categoryNotify(category).preview

    /** No message is held back before showing. */
    private fun holdNothing(m: TrayMessage): Boolean = false

    private fun onRemoteRequest(r: RemoteAccess.Request) {
        // Each button signs its own link, the request id plus allow=1 or allow=0.
        val base = "zenmerex://remote-access?request=${r.id}"
        AppLog.i("RemoteAccess", "asking: ${r.what}")
        WindowsToast.show(
            "Разрешить удалённый доступ?",
            RemoteAccess.describe(r.what, r.detail) +
                " — запрос с другого устройства вашего аккаунта. Без ответа за минуту — отказ.",
            "zenmerex://packages",
            listOf(
                "Разрешить" to actionLinks.sign("$base&allow=1"),
                "Отклонить" to actionLinks.sign("$base&allow=0"),
            ),
            false,
            tag = "remote-${r.id}",
            fallback = { AppLog.w("RemoteAccess", "the request could not be shown") },
        )
    }

    private fun onRemoteEvent(e: RemoteAccess.Event) {
        AppLog.i("RemoteAccess", "${e.what}: ${e.outcome}${e.via?.let { " via $it" } ?: ""}")
        // Choices made on this PC get no notice.
        if (e.outcome == "allowed on the PC" || e.outcome == "refused on the PC") return
        // Nothing is shown when the user turned these notices off or the throttle refuses this
        // one.
        if (!desktopPrefs.remoteAccessNotices || !remoteNotices.offer()) return
        // Name the session by its title.
        val chat = e.via?.let { _client.value?.sessions?.value?.get(it)?.title }
        // With no client the inbox entry is skipped, but the toast below still shows.
        _client.value?.inbox?.addSystem(
            id = "remote:${System.currentTimeMillis()}",
            title = "Удалённый доступ к этому компьютеру",
            text = "${RemoteAccess.describe(e.what, e.detail, chat)} — ${RemoteAccess.outcomeText(e.outcome)}",
            target = "security",
        )
        WindowsToast.show(
            "Удалённый доступ к этому компьютеру",
            "${RemoteAccess.describe(e.what, e.detail, chat)} — ${RemoteAccess.outcomeText(e.outcome)}",
            "zenmerex://packages",
            remoteNoticeButtons,
            false,
            tag = "remote-access",
            fallback = { AppLog.w("RemoteAccess", "the notice could not be shown") },
        )
    }
}

data class ContourView(val relay: RelayHost.State, val signedIn: Boolean, val publicUrl: String)

data class NodeView(
    val state: NodeHost.State,
    val version: String?,
    val by: String?,
    val serviceAlive: Boolean,
    val relay: RelayHost.State = RelayHost.State(),
)

private fun nodeLog(message: String) = AppLog.i("Node", message)

private fun nodeRunnerLog(message: String) = AppLog.i("Node", message)

private fun nodeUpdaterLog(message: String) = AppLog.i("Node", message)

/** Starts the move script hidden in PowerShell through the task scheduler. */
private fun keepForMove(script: File, args: List<String>): Boolean =
    AppUpdater.startThroughTaskScheduler(
        "ZenmeRex Move",
        listOf(
            "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden", "-File", script.path,
        ) + args,
    )

/** Starts the removal script hidden in PowerShell through the task scheduler. */
private fun keepForRemove(script: File, args: List<String>): Boolean =
    AppUpdater.startThroughTaskScheduler(
        "ZenmeRex Remove",
        listOf(
            "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden", "-File", script.path,
        ) + args,
    )

/**
 * Answers the request [requestId] of [sessionId] as the link says: host «allow» or «deny». An id
 * starting with `peer:` is a held peer message, accepted or refused; any other is an agent's
 * permission request. Once answered, the inbox marks it resolved and its corner notice goes.
 */
private suspend fun handleLinkAction(client: HappierClient, sessionId: String, requestId: String, uri: URI, container: DesktopContainer) {
    val allow = uri.host == "allow"
    val peer = requestId.startsWith("peer:")
    runCatching {
        if (peer) answerHeld(client, sessionId, requestId.removePrefix("peer:"), allow)
        else client.respondPermission(sessionId, requestId, allow)
    }.onFailure {
        AppLog.w("Links", "the answer to a request was not sent", it)
    }.onSuccess {
        client.inbox.resolve(sessionId, requestId, if (!allow) "Отклонено" else if (peer) "Принято" else "Разрешено")
        container.corner?.dismissRequest(sessionId, requestId)
    }
}

/** Opens the file with the system's default app. */
private fun handleInstallerFile(file: File) = openExternally(file)

/** Ignores the install's progress. */
private fun installNode(done: Int, total: Int) = Unit

/**
 * 3 * 60 * 1000 = 180,000 ms, that is three minutes.
 */
private const val NODE_NOT_TAKEN_MS = 3L * 60 * 1000

/**
 * The banner shown instead of [notice] while the app is locked: the app title,
 * the lock notice naming the sender (or the title when there is no sender),
 * the same chat and a tag per chat.
 */
private fun lockedNotice(notice: TrayMessage): TrayMessage = TrayMessage(
    title = "ZenmeRex",
    text = AppLock.lockedNotice(notice.from ?: notice.title),
    sessionId = notice.sessionId,
    attention = notice.attention,
    quiet = notice.quiet,
    tag = "locked:${notice.sessionId}",
)

/**
 * [m] stamped with [account], the lock state, the chat's read count and the
 * preview consent as they are now, or null to drop it.
 */
fun stamped(m: TrayMessage, account: String?, now: ShowNow): TrayMessage? {
    // while locked, a message with a preview becomes the locked notice;
    // updates to such a message are dropped
    val m = if (!now.locked || m.previewBy == null) {
        m
    } else {
        // Dropping an update keeps the locked notice already shown from being replaced by one that
        // carries the real text.
        if (m.update) return null
        lockedNotice(m)
    }
    // An empty session id counts as no chat, so the read mark falls back to 0.
    val session = m.sessionId.ifEmpty { null }
    return m.copy(
        stamp = TrayMessage.Stamp(
            account = account,
            locked = now.locked,
            readMark = session?.let { now.readCount(it) } ?: 0L,
            previewOn = m.previewBy?.let { now.preview(it) } ?: true,
        ),
    )
}

/**
 * Whether [m] may still be shown: a stamp is re-checked against now; a
 * message without a stamp skips those checks.
 */
fun showable(m: TrayMessage, now: ShowNow): TrayMessage? {
    val tr = m.stamp
    val session = m.sessionId.ifEmpty { null }
    if (tr != null) {
        if (tr.account != now.account) return null
        // A stamp made while locked stays valid after unlocking, but one made while unlocked is
        // dropped once the app locks.
        if (!tr.locked && now.locked) return null
        // A read count that changed since stamping means the chat was read, so the message is no
        // longer shown.
        if (session != null && now.readCount(session) != tr.readMark) return null
        // Drops the message if preview consent was on when stamped and has since been withdrawn.
        if (tr.previewOn && m.previewBy != null && !now.preview(m.previewBy)) return null
    }
    // No banner for a chat that is already on screen.
    if (session != null && now.onScreen(session)) return null
    if (now.locked && m.previewBy != null) {
        // the same locked notice the stamped path shows
        return if (m.update) null else lockedNotice(m)
    }
    return if (m.previewBy != null && !now.preview(m.previewBy)) {
        // The masked text also replaces every entry of texts, so the line count stays the same but
        // no content shows.
        val masked = "Откройте приложение, чтобы посмотреть"
        m.copy(
            text = masked,
            texts = m.texts.map { masked },
        )
    } else {
        m
    }
}

/**
 * The showable form of [m] when [offer] does not take it, else null.
 */
fun presentationNotice(m: TrayMessage, now: ShowNow, offer: (TrayMessage) -> Boolean): TrayMessage? {
    val verified = showable(m, now) ?: return null
    // When offer returns true it has taken the message, so nothing is returned to show.
    return if (offer(verified)) null else verified
}

/**
 * The newest three lines of [sessionId], newest first, each passed through
 * [preview].
 */
fun newestFirst(sessionId: String, preview: (String) -> String): String =
    NotificationThreads.lines(sessionId)
        .takeLast(3)
        .asReversed()
        .joinToString("\n") { preview(it.text) }

/**
 * The body of a done toast: the newest lines first when [told], else
 * [fallback]; also [fallback] when those lines are blank.
 */
fun doneToastBody(
    sessionId: String,
    told: Boolean,
    fallback: String,
    preview: (String) -> String,
): String = if (!told) {
    fallback
} else {
    newestFirst(sessionId, preview).ifBlank { fallback }
}
