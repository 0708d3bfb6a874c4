package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.desktop.node.NodeHost
import com.zenmerex.desktop.node.NodeLock
import com.zenmerex.desktop.node.NodeRunner
import com.zenmerex.desktop.node.NodeServiceTask
import com.zenmerex.desktop.node.NodeSettings
import com.zenmerex.desktop.node.NodeStatus
import com.zenmerex.desktop.node.NodeUpdater
import com.zenmerex.desktop.node.RelayHost
import com.zenmerex.desktop.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is one section of the DesktopContainer class: node reconciliation, refreshing
// the node view and publishing the node update line. The members it uses but does not
// contain are listed here, as signatures:
//   val relay: RelayHost
//   private fun forgetAbandonedContour()
//   fun agentsAnsweringNames(): List<String>
//   private fun nodeModel(): NodeUpdateView.Model?
//   fun updateNodeNow(force: Boolean, retry: Boolean, back: Boolean)
//   fun nodeUpdateAsks(model: NodeUpdateView.Model): Boolean
//   private fun nodeSettings(): NodeSettings
//   class NodeView
class DesktopContainer {

    // ---- the local node (on this computer) ----

    private val lock: AppLock

    private val appScope: CoroutineScope
    private val node: NodeHost

    /** One node on the computer, whichever process holds it. */
    private val nodeLock: NodeLock

    /** Serialises node changes. */
    private val reconciling = Mutex()

    /** Briefly off while the node folder is in motion. */
    @Volatile private var nodeOffForMove = false
    internal val nodeRunner: NodeRunner
    private val nodeUpdater: NodeUpdater
    private val appUpdater: AppUpdater

    /**
     * Publishes what the node is doing — fed by the in-app host when it holds the lock, by
     * the background service's status file otherwise.
     */
    private val _nodeView: MutableStateFlow<NodeView>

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
                onUpdate = if (m.action == NodeUpdateView.Action.Now ||
                    m.action == NodeUpdateView.Action.Retry ||
                    m.action == NodeUpdateView.Action.TryAgain
                ) {
                    { updateNodeNow(false, m.action == NodeUpdateView.Action.TryAgain, m.goingBack) }
                } else null,
                progress = m.progress,
                onUpdateNow = { updateNodeNow(true, m.action == NodeUpdateView.Action.TryAgain, m.goingBack) },
                stopTunnelBeforeUpdate = { nodeUpdateAsks(m) },
                confirm = m.action == NodeUpdateView.Action.ConfirmNow ||
                    m.action == NodeUpdateView.Action.SwitchNow,
                showRetry = m.action == NodeUpdateView.Action.Retry,
                showTryAgain = m.action == NodeUpdateView.Action.TryAgain,
                answeringNames = { m.answering.ifEmpty { agentsAnsweringNames() } },
                confirmLabel = when {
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
}
