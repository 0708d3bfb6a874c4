package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.NodeModules
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class NodeUpdater(
    private val host: NodeHost,
    private val log: (String) -> Unit,
    private val now: () -> Long,
    private val trialMs: Long,
    // How long the node may be off the link before it counts as sick.
    private val sickMs: Long,
    private val fits: (NodeHost.Installed) -> String?,
    // How long to wait for a switched-to version to take the link. A forced switch
    // skips the wait.
    private val linkWaitMs: Long,
    // True while this computer runs its own ZenmeRex server.
    private val ownServer: () -> Boolean,
) {
    private var onLineSince: Long? = null
    private var offLineSince: Long? = null

    @Volatile
    private lateinit var state: State

    private suspend fun goBack(): Boolean {
        save { it.copy(atMs = now(), deadline = null) }
        val current = host.installed()
        // A previous version counts only if it was recorded for the version now installed, differs
        // from it, and its folder still exists.
        val previous = state.before
            ?.takeIf { current != null && state.beforeOf == current.version && it != current.version }
            ?.takeIf { File(host.versions, it).isDirectory }
        if (previous == null) {
            log("node: asked back, and there is no version before ${current?.version ?: "this one"} on this computer")
            // Clears a pair that no longer matches, so later asks do not look at it again.
            save { it.copy(before = null, beforeOf = null) }
            return false
        }
        // The way back is refused when the older version could not update again, when this
        // computer runs its own server, or when the older version does not fit.
        val cannotReturn = when {
            !NodeModules.nodeNewer(previous, current?.version) ->
                "Вернуться на версию $previous нельзя: с неё этот компьютер не сможет " +
                    "снова обновиться. Если ZenmeRex на компьютере работает неправильно, " +
                    "установите приложение заново с сайта — оно поставит текущую версию начисто."
            ownServer() ->
                "На этом компьютере работает свой сервер ZenmeRex, его база уже обновлена — " +
                    "вернуть прежнюю версию нельзя. Если ZenmeRex на компьютере работает " +
                    "неправильно, установите приложение заново с сайта — оно поставит " +
                    "текущую версию начисто."
            else -> fits(NodeHost.Installed(previous, File(host.versions, previous)))?.let {
                "Версия $previous не подходит: $it. Если ZenmeRex на компьютере работает " +
                    "неправильно, установите приложение заново с сайта — оно поставит " +
                    "текущую версию начисто."
            }
        }
        if (cannotReturn != null) {
            log("node: asked back to $previous — refused: $cannotReturn")
            save { it.copy(blocked = cannotReturn) }
            return false
        }
        val target = NodeHost.Installed(previous, File(host.versions, previous))
        // The pair is consumed before the long waits, so it is not offered again while this
        // request is pending.
        save { it.copy(before = null, beforeOf = null) }
        // Run the older version once before waiting for a quiet moment to switch.
        warmUp(target)
        if (waitForQuiet(previous, back = true)) {
            // The quiet wait ended well: run it once more and wait again.
            warmUp(target)
            waitForQuiet(previous, back = true)
        }
        if (!backAsked()) {
            // Another request replaced this one while it waited.
            log("node: the way back to $previous was replaced by another request while it waited")
            save { it.copy(status = "", freeNights = false) }
            return true
        }
        // Recording the pair reversed lets a later ask return again: going from 2.0 back to 1.9
        // saves before = 2.0, beforeOf = 1.9.
        save { it.copy(before = current?.version, beforeOf = previous, atMs = now(), freeNights = false, force = false, status = "Возвращаемся на версию $previous") }
        // Time on line is counted afresh for the switched-to version.
        onLineSince = null
        if (host.use(previous) == null) {
            log("node: $previous could not be made current")
            save { it.copy(status = "", broken = previous) }
            return false
        }
        log("node: back to $previous by the person's word (from ${current?.version ?: "none"}), trying it")
        return false
    }

    /** Runs the node once from [version] before anything is switched to it. */
    private suspend fun warmUp(version: NodeHost.Installed) {
        save { it.copy(status = "Проверяем версию ${version.version} перед переключением") }
        try {
            val ms = host.warm(version, trialMs)
            // Whole seconds, rounded down, so 2500 ms is logged as 2 s.
            log("node: ${version.version} run once before the switch: ${ms / 1000} s")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch below does not swallow it and keep the
            // coroutine running.
            throw e
        } catch (e: Exception) {
            // A failed trial run does not stop the switch.
            log("node: ${version.version} did not run before the switch (${e.message}); switching all the same")
        }
    }

    /** Waits for the node to come on line after the switch to [version], if a node had a link before. */
    private suspend fun waitForLink(version: String, anyNodeHadLink: Boolean) {
        var announced = false
        val since = now()
        // The loop never runs when no node had a link before, or when the switch is forced.
        while (anyNodeHadLink && !forced() && !healthy) {
            // Stop once the node has been off line too long, or the wait runs out.
            val sick = offLineSince?.let { now() - it >= sickMs } == true
            if (sick || now() - since >= linkWaitMs) break
            // The status is written once per wait, not every second.
            if (!announced) {
                announced = true
                log("node: $version is ready; waiting for the node to be on line")
                save { it.copy(status = "${version} готов, ждём выхода узла на связь") }
            }
            delay(1_000)
        }
    }
}
