package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.core.auth.SavedAccount
import com.zenmerex.app.core.auth.ServerEntry
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.shell.ShellInbox
import com.zenmerex.desktop.node.ClosedContour
import com.zenmerex.desktop.node.NodeHost
import com.zenmerex.desktop.node.NodeInstaller
import com.zenmerex.desktop.node.NodeRunner
import com.zenmerex.desktop.node.NodeTunnelAgent
import com.zenmerex.desktop.node.RelayHost
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The desktop shell's composition root: it owns the shared shell infrastructure (prefs in the app-data dir, the
 * quick inbox, the app lock, the saved accounts and the live client, the local node) so every page reads the SAME
 * prefs/client/outbox instead of each minting its own.
 */
class DesktopContainer(dataDir: File, debug: Boolean = false) {
    val dataDir: File = dataDir
    val prefs = AppPrefs(debug = debug, dataDir = dataDir)
    // The shell-only desktop prefs in the same data dir.
    val desktopPrefs = DesktopPrefs(this.dataDir)

    // One inbox and one lock shared by every page.
    val inbox = ShellInbox()
    val lock = AppLock(dataDir)

    private val credentials = DesktopCredentialStore(dataDir)
    private val _client = MutableStateFlow<HappierClient?>(null)
    val client: StateFlow<HappierClient?> = _client
    // The outbox follows the live client rather than holding a stale one.
    val outbox: StateFlow<OutboxSender?> = _client.map { it?.let(::OutboxSender) }
        .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, null)
    /**
     * With collectors present, up to 64 messages queue ahead of a slow one before tryEmit starts
     * failing.
     */
    val messages = MutableSharedFlow<TrayMessage>(extraBufferCapacity = 64)

    // Best-effort: a host that can't show the corner popups leaves it null.
    val corner: CornerPopups? = runCatching { CornerPopups(this.dataDir) }.getOrNull()
    /** Corner notices show only when the popups exist and the user has them switched on. */
    private fun cornerOn(): Boolean = corner != null && desktopPrefs.cornerNotices

    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val remoteFiles: RemoteFiles = RemoteFiles(this.dataDir)

    val chatEnv = ChatEnv(
        loadHistory = { historyConnector() },
        pins = PinStore(this.dataDir),
        pinsHost = ChatPinsHost(remoteFiles.store.ops(), this.dataDir),
        listenerConnector = { livenessConnector(this.dataDir) },
    )

    /** The device's saved accounts — the source of [_servers]. */
    private var accounts: List<SavedAccount> = credentials.loadAccounts()
    private val _servers = MutableStateFlow<List<ServerEntry>>(accounts.map { Accounts.entry(it) })
    /** The active account's id — null signed-out. */
    private val _activeId = MutableStateFlow(credentials.loadAccounts().firstOrNull()?.id)
    // The add-server overlay is open only while this is set.
    private val _adding = MutableStateFlow(false)
    val addingServer: StateFlow<Boolean> = _adding
    fun cancelAddServer() { _adding.value = false }
    /** Persist the saved-account list + active id to the credential store, and let [_servers] reflect it. */
    private fun persist() {
        // Save first, then publish, so observers of _servers never see a list the store hasn't
        // written.
        credentials.saveAccounts(accounts, _activeId.value)
        _servers.value = accounts.map { Accounts.entry(it) }
    }
    /** Server + account management for the server overlays. */
    val servers: Servers = Servers(
        servers = _servers,
        activeId = _activeId,
        onSwitchAccount = { id ->
            val picked = accounts.find { it.id == id }
            if (picked == null) false
            else {
                // Returns true once the account is found, before the switch has run; the switch
                // itself finishes later on appScope.
                appScope.launch { switchAccount(picked) }
                true
            }
        },
        onAddServer = { _adding.value = true },
        onLogOut = {
            credentials.clear()
            _client.value = null
            _activeId.value = null
        },
        onForgetServer = ::forgetServer,
        onRenameServer = ::renameServer,
        isSignedIn = _client.value != null,
    )

    /**
     * Volatile because it may be set and read on different threads.
     */
    @Volatile var onExit: (() -> Unit)? = null

    /**
     * Read on each call, so discovery runs only while the add-server overlay is open.
     */
    private val node = NodeHost(dataDir, debug = debug, discover = { _adding.value })
    private val nodeRunner = NodeRunner(dataDir, debug, node, appScope)
    val relay: RelayHost get() = nodeRunner.relay
    private val contour = ClosedContour(
        restart = nodeRunner::restart,
        accountMade = ::contourAccountMade,
        forget = { relay.forget() },
        stop = nodeRunner::stop,
    )
    private val nodeInstaller = NodeInstaller(dataDir)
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
    val contourSetupOpen = MutableStateFlow(false)

    private val _nodeView = MutableStateFlow(
        NodeView(running = false, version = NodeAsset.VERSION, status = NodeInstaller.Status.ABSENT),
    )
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

}
