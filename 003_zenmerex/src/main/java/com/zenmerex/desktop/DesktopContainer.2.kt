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
import kotlinx.coroutines.sync.Mutex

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
    private val headless: Boolean,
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

    private val _client = MutableStateFlow<HappierClient?>(null)
    val client: StateFlow<HappierClient?> = _client
    private val _outbox = MutableStateFlow<OutboxSender?>(null)
    val outbox: StateFlow<OutboxSender?> = _outbox
    /**
     * Up to 16 messages can wait for a slow collector before the sender has to suspend.
     */
    private val messages = MutableSharedFlow<TrayMessage>(extraBufferCapacity = 16)

    /** The corner popups; none when headless. */
    private val corner = if (headless) null else CornerPopups(desktopPrefs, prefs)
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val network =
        NetworkMonitor(
            peerHost = { _client.value?.creds?.serverUrl?.let(::hostOf)?.takeIf { it.isNotBlank() } },
            onChange = { route ->
                AppLog.i("Network", "the route is $route")
            },
        )

    /** Reads the server's files into the media cache. */
    private val remoteFiles = RemoteFiles(cache = File(DesktopPaths.cacheDir, "media"), clientOf = { _client.value })

    private val chatEnv =
        ChatEnv(
            ctx = DesktopPaths.spoolDir,
            openRecorder = {
                DesktopAudioRecorder(
                    File(DesktopPaths.dataDir, "dictation"),
                    2147483602,
                )
            },
            openMediaReader = { remoteFiles },
            speaker =
                Speaker(
                    ::DesktopAudioPlayer,
                    CoroutineScope(SupervisorJob()),
                ),
            // Each call opens fresh audio; the devices are read from the prefs at that moment.
            talkEngine = {
                DesktopTalkAudio({ prefs.talkInput() }, { prefs.talkOutput() })
            },
            talkKeeper = DesktopTalkKeeper(),
        )

    // The stored logins, one of them active.
    private var accounts: List<SavedAccount> = emptyList()
    private val _servers = MutableStateFlow<List<ServerEntry>>(emptyList())
    private val _activeId = MutableStateFlow<String?>(null)
    private val _adding = MutableStateFlow(false)
    val addingServer: StateFlow<Boolean> = _adding
    private val servers =
        object : Servers {
            override val list: MutableStateFlow<List<ServerEntry>> = _servers
            override val activeId: MutableStateFlow<String?> = _activeId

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
    private val nodeRunner =
        NodeRunner(node, appScope, "app", { AppLog.i("NodeRunner", it) }, { nodeLock.held })

    /** Updates the node, stopping and restarting it through the runner. */
    private val nodeUpdater =
        NodeUpdater(
            node,
            appScope,
            { AppLog.i("NodeUpdater", it) },
            stopNode = nodeRunner::stop,
            runningVersion = { nodeRunner.runningVersion },
            stopRelay = nodeRunner.relay::stop,
            startNode = nodeRunner::start,
            drainNode = nodeRunner::drain,
            sessionsAnswering = { nodeRunner.sessionsAnswering() },
            resumeNode = nodeRunner::resume,
            restartNode = nodeRunner::restart,
            relayConfigured = { nodeRunner.relay.config() != null },
        )

    private val contour =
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
            locate = { zip -> installNode(zip) },
            restart = { reconcileNode() },
            activate = { login(it) },
            closeContour = {
                enableAgentsHere()
            },
        )

    /** Downloads and installs the node, then enables the agents here. */
    private val nodeInstaller =
        NodeInstaller(
            scope = appScope,
            cacheDir = File(DesktopPaths.nodeDir, "downloads"),
            locate = { zip, progress -> installNode(zip, progress) },
            closeContour = {
                enableAgentsHere()
            },
        )
    private val contourSetupOpen = MutableStateFlow(false)

    /** Called instead of quitting when the app updater restarts the app; while null, the process exits. */
    @Volatile private var onExit: (() -> Unit)? = null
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
                return taken || System.currentTimeMillis() - since < 180_000L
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
                lock.locked.collect { c.onLocked(it) }
            }
            appScope.launch {
                prefs.version.collect { c.reload() }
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
            { request -> AppLog.i("RemoteAccess", "asked: $request") },
            { event -> remoteNotices.note(event) },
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
                    unread = true,
                )
                WindowsToast.show(
                    "Удалённый доступ: " + actions(n) + " за 10 мин",
                    "Подробнее — «Этот компьютер» → «Безопасность» → «Журнал удалённого доступа»",
                    "zenmerex://packages",
                    remoteNoticeButtons,
                    true,
                    id = "remote-access",
                    onFailed = { AppLog.w("RemoteAccess", "the summary could not be shown") },
                )
            }
        }
}
