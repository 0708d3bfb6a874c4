package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.NodeUpdateState
import java.io.File

class NodeUpdater {
    // Going back failed because the earlier release is incomplete on disk: drop the
    // way back and tell the user how to recover.
    private fun backIncomplete(previous: String, state: State): State = state.copy(
        trying = null,
        before = null,
        goingBack = false,
        beforeOf = null,
        phase = "idle",
        message = "Не удалось вернуть ZenmeRex на версию " + previous +
            ": её файлы на компьютере неполные. Если ZenmeRex на компьютере работает неправильно, " +
            "установите приложение заново с сайта — оно поставит текущую версию начисто."
    )

    /**
     * The phase is left unchanged; only the message and progress are replaced.
     */
    private fun warmingUp(installed: NodeHost.Installed, state: State): State = state.copy(
        message = "Готовлю ZenmeRex " + installed.version + " к запуску",
        progress = null
    )

    private fun waitingLink(version: String, state: State): State = state.copy(
        phase = "waiting-link",
        message = "Новая версия ZenmeRex " + version +
            " готова — переключится, когда ZenmeRex на компьютере будет на связи",
        progress = null
    )

    private fun waitingOn(who: List<String>, state: State): State = state.copy(waitingFor = who)

    /**
     * The back flag only picks the wording; both directions share the "waiting-modules" phase.
     */
    private fun waitingModules(back: Boolean, version: String, state: State): State = state.copy(
        phase = "waiting-modules",
        message = if (back) {
            "ZenmeRex вернётся на версию " + version + ", когда закончится загрузка"
        } else {
            "Новая версия ZenmeRex " + version + " готова — узел обновится, когда закончится загрузка"
        },
        progress = null
    )

    private fun waitingAgents(back: Boolean, version: String, state: State): State = state.copy(
        phase = "waiting",
        message = if (back) {
            "ZenmeRex вернётся на версию " + version + ", когда агенты освободятся"
        } else {
            "Новая версия ZenmeRex " + version + " готова — обновится сама, когда агенты освободятся"
        },
        progress = null
    )

    private fun noneWaiting(state: State): State = state.copy(waitingFor = emptyList())

    companion object {
        val BEFORE_SWITCH: Set<String>

        // The bad and network flags are reported only for the latest version; with no latest, bad
        // is null and network is false.
        fun State.toShared(installed: String?): NodeUpdateState = NodeUpdateState(
            installed,
            latest,
            phase,
            message,
            progress,
            checkedAt,
            trying != null,
            failed = failed,
            waitingFor = waitingFor,
            bad = latest?.takeIf { bad.contains(it) },
            network = latest?.let { network.containsKey(it) } ?: false,
            // The earlier release is offered only while the install it was recorded
            // against is still the one running, and only if it really is older.
            before = before?.takeIf {
                installed != null && installed == beforeOf && it != installed &&
                    NodeModules.nodeNewer(it, installed)
            },
            goingBack = goingBack || trying?.back == true
        )

        // The request file holds the words of the request, separated by spaces.
        fun backAsked(root: File): Boolean =
            runCatching {
                // A missing or unreadable request file counts as not asking to go back.
                File(root, "node-update-now").readText().trim().split(' ').contains("back")
            }.getOrDefault(false)

        fun requestUpdateNow(root: File, force: Boolean, retry: Boolean = false, back: Boolean = false) {
            // Each flag adds its word in a fixed order, so force plus back writes "force back";
            // with no flags the file still gets "now", so it is never written empty.
            val words = listOfNotNull(
                if (force) "force" else null,
                if (retry) "retry" else null,
                if (back) "back" else null
            ).joinToString(" ").ifEmpty { "now" }
            // A failed write is swallowed, so the caller gets no sign that the request was not
            // recorded.
            runCatching { File(root, "node-update-now").writeText(words) }
        }

        // Any request file counts, whatever words it holds.
        fun updateAsked(root: File): Boolean = File(root, "node-update-now").exists()

        // When the request was written, if that was after the last one was taken.
        fun askedNotTaken(root: File, s: State): Long? =
            File(root, "node-update-now").takeIf { it.exists() }
                ?.lastModified()
                ?.takeIf { it > (s.takenAt ?: 0L) }

        // As with update requests, a failed write is ignored.
        fun requestCheck(root: File) {
            runCatching { File(root, "node-update-check").writeText("check") }
        }
    }
}
