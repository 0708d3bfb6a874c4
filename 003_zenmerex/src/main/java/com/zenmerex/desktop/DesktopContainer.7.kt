package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.net.Tunnels
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.outbox.adoptOutbox
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayFiles
import com.zenmerex.app.core.push.PushCheck
import com.zenmerex.app.core.sync.ClientOptions
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.PackageWatch
import com.zenmerex.app.notify.AgentEventWatcher
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.notify.NotificationThreads
import com.zenmerex.app.ui.media.installChatMusicSources
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.app.ui.people.peopleKeep
import com.zenmerex.desktop.node.NodeHost
import com.zenmerex.desktop.node.NodeServiceTask
import com.zenmerex.desktop.node.applyInstallerPlan
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class DesktopContainer(
    /** Running without a display: no installer window, chat-shown hook or package watch. */
    private val headless: Boolean,
    private val prefs: AppPrefs,
    private val lock: AppLock,
    internal val _client: MutableStateFlow<HappierClient?>,
    private val _outbox: MutableStateFlow<OutboxSender?>,
    private val messages: MutableSharedFlow<TrayMessage>,
    /** Small corner popup windows; may be null. */
    private val corner: CornerPopups?,
    /** The application-lifetime scope this container's coroutines run on. */
    private val appScope: CoroutineScope,
    internal val _activeId: MutableStateFlow<String?>,
) {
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
        val key = cacheKey(c)
        val client = HappierClient(c, File(DesktopPaths.cacheDir, "cache-v1/" + key))
        // The local proof reaches the client before it starts.
        client.setLocalProof { activateLocalProof(it) }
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
        if (!headless && NodeServiceTask.available) firstInstall = appScope.launch(Dispatchers.IO) { applyInstallerPlan(this@DesktopContainer, client, this@DesktopContainer::isShellShown) }
            // These run whether or not the installer job was launched. The outbox is adopted under
            // the same key that names the client's cache directory, and that happens before the
            // outbox starts.
            adoptOutbox(prefs, accountId, key)
            startOutbox(client, accountId)
        // Agent events are turned into tray messages by the watcher.
            val w = AgentEventWatcher(prefs, client) { activateAgentEvent(it) }
            w.start()
            // Kept so the next activation stops this watcher.
            watcher = w
            client.setOnWorkNotice { activateWorkNotice(client,accountId,it) }
            // The chat-shown hook and the package watch are registered only with a display.
            if (!headless) ForegroundChat.setOnChatShown { activateChatShown(it) }
            // Local sends are handled before the relay.
            PushCheck.setLocal { title, text -> activateLocalPush(title, text) }
            if (!headless) {
                PackageWatch(client, appScope, { activatePackageEvent(it) }, inbox = client.inbox).also { w -> w.start(); packageWatch = w }
            }
        AppLog.i("Desktop", "signed in to ${c.serverUrl}")
    }
    /** The current delivery decisions for tray messages. */
    private fun showNow(): ShowNow = ShowNow(_activeId.value, lock.contentHidden(), NotificationThreads::isOpen, ForegroundChat::isShowing) { showNowCategory(it) }
    /** Stamps a message for the account and emits it unless the stamp suppresses it. */
    internal fun emit(m: TrayMessage, account: String? = _activeId.value) {
        // tryEmit never suspends. If the flow's buffer is full, the message is dropped instead of
        // blocking the caller.
        stamped(m, account, showNow())?.let(messages::tryEmit)
    }

    /** Decides how a message is presented before it is shown; [offer] is asked where a choice exists. */
    fun beforeShowing(m: TrayMessage, offer: (TrayMessage) -> Boolean = { true }): TrayMessage? = presentationNotice(m, showNow(), offer)
}
