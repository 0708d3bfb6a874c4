package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.InstallWhenFree
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.desktop.node.NodeContour
import com.zenmerex.desktop.node.NodeHost
import com.zenmerex.desktop.node.NodeLock
import com.zenmerex.desktop.node.NodeRunner
import com.zenmerex.desktop.node.NodeServiceTask
import com.zenmerex.desktop.node.NodeSettings
import com.zenmerex.desktop.node.NodeUpdater
import com.zenmerex.desktop.update.AppUpdater
import com.zenmerex.desktop.update.InstallMove

import java.io.File
import kotlin.system.exitProcess

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Joins the node host, its lock and runner, the updaters and the install move for the desktop app.
 */
class DesktopContainer(
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
    private val lock: AppLock,
    private val node: NodeHost,
    private val nodeLock: NodeLock,
    internal val nodeRunner: NodeRunner,
    val appUpdater: AppUpdater,
    val appInstall: InstallWhenFree,
    val nodeView: StateFlow<NodeView>,
) {
    private val _client = MutableStateFlow<HappierClient?>(null)

    /**
     * When this is null, the relaunch exits the process directly with code 0.
     */
    @Volatile
    private var onExit: (() -> Unit)? = null

    /**
     * Set before the stop waits on the reconcile lock, so the flag is already up while a running
     * reconcile still holds that lock.
     */
    @Volatile
    private var nodeOffForMove = false

    /**
     * Shared by reconciles and the move's node stop, so the two never run at once.
     */
    private val reconciling = Mutex()

    /** Moves this install to [root]. Only an installed (jpackage) app can be moved. */
    suspend fun moveInstall(root: File?, say: (InstallMove.Stage) -> Unit): Boolean {
        // This property is set only when the app runs from its installed launcher, so a run
        // without it reports a failure and returns false.
        val app = System.getProperty("jpackage.app-path")?.let(::File)
            ?: return say(InstallMove.Stage.Failed("Перенести можно только установленный ZenmeRex")).let { false }
        return InstallMove.move(
            root = root,
            places = DesktopPaths.places,
            exeDir = app.parentFile,
            exe = app,
            conflictTasks = NodeServiceTask.installed(),
            check = { dir -> dir.canWrite() },
            copy = { from, to -> from.copyRecursively(to, overwrite = true) },
            // The node is stopped and its lock released under the reconcile lock, so it is not restarted mid-move.
            stopNode = { nodeOffForMove = true; reconciling.withLock { if (nodeLock.held) { nodeRunner.stop(); nodeLock.release() } } },
            resumeNode = { nodeOffForMove = false },
            keepScript = ::keepForMove,
            // A daemon thread forces the exit if the regular exit path does not end the process in time.
            relaunch = { Thread({ Thread.sleep(30_000); exitProcess(0) }).apply { isDaemon = true }.start(); onExit?.invoke() ?: exitProcess(0) },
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
            keepScript = ::keepForRemove,
            // A daemon thread forces the exit if the regular exit path does not end the process in time.
            relaunch = {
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
        if (nodeLock.held) nodeRunner.sessionsBusy() else agentsAnsweringHere()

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
            NodeUpdater.toShared(st, installed), installed, channel, withApp,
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
        val contour = local?.let { NodeContour(endpoint = "127.0.0.1:${it.port}") }
        return NodeSettings(agentsHere, server, link, contour, local != null)
    }
}
