package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.net.NetworkRoute
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.notify.AgentEvent
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.app.ui.video.VideoHost
import com.zenmerex.desktop.node.NodeUpdater
import com.zenmerex.desktop.node.RemoteAccess
import com.zenmerex.desktop.update.AppUpdater
import java.io.File
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class DesktopContainer {

    private val store: FilePrefStore
    private val desktopPrefs: DesktopPrefs

    /** A link that came in while the lock hid the content; it is handled once the lock is off. */
    @Volatile private var afterUnlock: String? = null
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
                    lock.locked.collect { if (!it) { afterUnlockWatch = null; afterUnlock?.let { link -> handleLink(link) } } }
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
        _client.value?.let { PeopleOutbox.release(it, delete = true) }
        _client.value?.stop()
        corner?.clear(delete = true)
        // Delete the leaving account's cache.
        leaving?.let { File(DesktopPaths.cacheDir, "cache-v1/" + cacheKey(it.credentials)).deleteRecursively() }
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
        // Wait up to ten seconds for the node before its lock is released.
        if (nodeLock.held) {
            // Blocks the calling thread for at most 10 000 ms; the lock is released whether the
            // node finished or the wait ran out.
            runBlocking { withTimeoutOrNull(10_000) { nodeShutdown() } }
            nodeLock.release()
        }
    }

    /** Reacts to a network change: checks or reconnects the socket and wakes the outbox. */
    private fun handleNetworkStep(step: NetworkRoute.Step) {
        val socket = _client.value?.socket
        // Only the check runs in the background; the outbox is woken for every step.
        if (step == NetworkRoute.Step.Check) appScope.launch { networkCheck(socket) }
        else socket?.reconnectNow()
        _outbox.value?.onConnectivity()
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

}

private fun nodeLog(message: String) = AppLog.i("Node", message)

private fun nodeRunnerLog(message: String) = AppLog.i("Node", message)

private fun nodeUpdaterLog(message: String) = AppLog.i("Node", message)

/** Starts the move script hidden in PowerShell through the task scheduler. */
private fun moveInstall(script: File, args: List<String>): Boolean =
    AppUpdater.startThroughTaskScheduler(
        "ZenmeRex Move",
        listOf(
            "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden", "-File", script.path,
        ) + args,
    )

/** Starts the removal script hidden in PowerShell through the task scheduler. */
private fun removeHere(script: File, args: List<String>): Boolean =
    AppUpdater.startThroughTaskScheduler(
        "ZenmeRex Remove",
        listOf(
            "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden", "-File", script.path,
        ) + args,
    )

/** Opens the file with the system's default app. */
private fun publishAppLine(file: File) = openExternally(file)

/** Ignores the install's progress. */
private fun installNode(done: Int, total: Int) = Unit
