package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.SavedAccount
import com.zenmerex.app.core.auth.ServerEntry
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.net.NetworkMonitor
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.InstallWhenFree
import com.zenmerex.app.core.update.PackageWatch
import com.zenmerex.app.notify.AgentEventWatcher
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.shell.ShellInbox
import com.zenmerex.desktop.node.ClosedContour
import com.zenmerex.desktop.node.NodeHost
import com.zenmerex.desktop.node.NodeInstaller
import com.zenmerex.desktop.node.NodeLock
import com.zenmerex.desktop.node.NodeRunner
import com.zenmerex.desktop.node.NodeSettings
import com.zenmerex.desktop.node.NodeUpdater
import com.zenmerex.desktop.node.RemoteAccess
import com.zenmerex.desktop.update.AppUpdater
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DesktopContainer(private val dataDir: File, private val headless: Boolean = false) {
    private val store = FilePrefStore(dataDir, "ha_prefs", "ha_prefs_secure")
    private val prefs = AppPrefs(store)
    private val desktopPrefs = DesktopPrefs(store)
    private val credentials = DesktopCredentialStore(dataDir)
    private val inbox = ShellInbox(headless = headless)
    private val lock = AppLock(
        store = DesktopLockStore(store),
        platform = DesktopLockPlatform(),
    )

    // Действие, отложенное до разблокировки, и слушатель, который его выполнит.
    @Volatile internal var afterUnlock: String? = null
    private var afterUnlockWatch: Job? = null

    internal val _client = MutableStateFlow(buildClient())
    val client: StateFlow<HappierClient> = _client

    // Исходящие команды агентам.
    private val _outbox = MutableStateFlow(OutboxSender(_client.value))
    val outbox: StateFlow<OutboxSender> = _outbox

    /** Всплывающие сообщения в трее. */
    val messages = MutableSharedFlow<TrayMessage>(extraBufferCapacity = 8)
    /**
     * The tray callback uses tryEmit, so it never suspends. With no collector the message is
     * dropped, and once 8 messages are waiting on a slow collector, further ones are dropped too.
     * Headless mode shows no corner popups.
     */
    private val corner = if (headless) null else CornerPopups(system = SystemNotifier(), tray = { messages.tryEmit(it) })

    /** Корутинный скоуп приложения, живёт вместе с контейнером. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var connectionWatch: Job? = null
    private var watcher: AgentEventWatcher? = null
    private var packageWatch: PackageWatch? = null
    private val network = NetworkMonitor().apply { start() }

    /**
     * Reads _client.value on every call, so it follows any later replacement of the client.
     */
    private val remoteFiles = RemoteFiles { _client.value }

    /**
     * Like remoteFiles, it fetches the current client on each call rather than keeping the first
     * one.
     */
    private val chatEnv = ChatEnv(
        getClient = { _client.value },
    )

    private var accounts: List<SavedAccount> = emptyList()
    private val _servers = MutableStateFlow<List<ServerEntry>>(emptyList())
    internal val _activeId = MutableStateFlow<String?>(null)

    /** Мастер «добавить сервер» открыт. */
    private val _adding = MutableStateFlow(false)
    val addingServer: StateFlow<Boolean> = _adding

    /** Подключённые серверы и активный. */
    val servers: Servers = object : Servers {
        override fun flow() = _servers
        override fun activate(id: String) = switchTo(id)
        override fun addServer() {
            // Opening the wizard again while it is already open does nothing.
            if (addingServer.value) return
            _adding.value = true
        }
        override fun dismissAddServer() { _adding.value = false }
    }

    private val node = NodeHost(dataDir)
    private val nodeLock = NodeLock(dataDir)
    internal val nodeRunner = NodeRunner(node)
    private val nodeUpdater = NodeUpdater(node)
    private val contour = ClosedContour(dataDir)
    private var firstInstall: Job? = null
    private val nodeInstaller = NodeInstaller(node)
    private val contourSetupOpen = MutableStateFlow(false)

    @Volatile internal var onExit: (() -> Unit)? = null

    @Volatile private var nodeOffForMove = false

    private val appUpdater: AppUpdater = AppUpdater()

    private val nodeAlong = object : NodeAlong {
        override fun adopted(): Boolean = node.snapshot.value == NodeState.ADOPTED
        override fun ensureRunning() {
            // While the node is deliberately stopped for a move, this does not restart it.
            if (!nodeOffForMove) node.ensureRunning()
        }
    }

    private val appInstall = InstallWhenFree()

    private val _nodeView = MutableStateFlow(NodeView(node.platformHost, null, null))
    val nodeView: StateFlow<NodeView> = _nodeView

    private var writtenSettings: NodeSettings? = null
    private val reconciling = Mutex()
    private var moduleLines: Set<String> = emptySet()

    /**
     * ActionLinks is created only on first use, not when the container is built.
     */
    private val actionLinks by lazy { ActionLinks(dataDir) }

    private val remoteNotices = RemoteAccess.NoticeThrottle()
    private val remoteNoticeButtons by lazy { RemoteAccess.noticeButtons() }

    /**
     * Starts as soon as the container is built. It relies on appScope and node being declared
     * above it, because properties are initialised in declaration order.
     */
    private val remoteAccessWatch: Job = appScope.launch {
        RemoteAccess.watch(node) { remoteNotices.offer(it) }
    }

    private val remoteNoticesSummary: Job = appScope.launch {
        // emit suspends when the buffer is full, so summaries wait for room instead of being
        // dropped like tray popups.
        remoteNotices.summaries().collect { messages.emit(it) }
    }

    @Volatile private var ownMachine: Pair<Long, String>? = null

    @Volatile private var openNotified: ((String) -> Boolean)? = null
}
