package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.core.update.UpdateErrors

/**
 * Keeps ZenmeRex on this computer up to date: looks at the update channel, downloads and installs a
 * release, tries the new version and can go back to the previous one.
 */
class NodeUpdater(
    private val log: (String) -> Unit,
    private val now: () -> Long,
) {

    /**
     * Volatile so progress callbacks, which read state outside save, see the latest saved value.
     */
    @Volatile
    private var state: State = State()

    /**
     * Only a forward update records previous and confirmed. Example: trying 2.1 over 2.0 gives
     * keep {2.1, 2.0}, previous 2.0, confirmed 2.1. Going back from 2.1 to 2.0 keeps both but
     * clears previous and confirmed.
     */
    private fun NodeUpdater.tickUpdated(trying: Trying, current: State): State = current.copy(
        keep = setOfNotNull(trying.version, trying.previous),
        previous = trying.previous.takeIf { !trying.back },
        confirmed = trying.version.takeIf { !trying.back },
        trying = null,
        phase = "idle",
        message = if (trying.back) "ZenmeRex возвращён на версию ${trying.version}" else "ZenmeRex обновлён до ${trying.version}",
        progress = null,
    )

    /**
     * Leaves bad, previous and confirmed untouched so going back can be asked again.
     */
    private fun NodeUpdater.tickPreviousKept(trying: Trying, installed: NodeHost.Installed?, current: State): State = current.copy(
        trying = null,
        phase = "idle",
        message = "Прежняя версия ${trying.version} не вышла на связь — ZenmeRex остался на ${installed?.version ?: "ней"}. Можно попробовать вернуть ещё раз",
        progress = null,
    )

    /**
     * The version is marked bad either way. The network map keeps the failure time only for
     * network failures and otherwise drops any older entry. rolledBack holds the version and time
     * so tickUndoRolledBack can reverse this.
     */
    private fun NodeUpdater.tickNetworkFailed(
        trying: Trying,
        backInstalled: NodeHost.Installed?,
        t: Long,
        network: Boolean,
        current: State,
    ): State = current.copy(
                trying = null,
                rolledBack = RolledBack(trying.version, t),
                bad = current.bad + trying.version,
                network = if (network) current.network + (trying.version to t) else current.network - trying.version,
                phase = "idle",
                message = NodeUpdateView.heldText(trying.version, network, backInstalled?.version.orEmpty()),
                progress = null,
            )

    private fun State.tickClearRolledBack(): State = copy(rolledBack = null)
    /**
     * Removes the version from both bad and network so it can be offered again.
     */
    private fun State.tickUndoRolledBack(rb: RolledBack): State = copy(bad = bad - rb.version, network = network - rb.version, rolledBack = null)
    /**
     * Clears goBack so a stale request is not acted on.
     */
    private fun State.tickRetryBack(): State = copy(goBack = false, phase = "idle", message = "Запрос вернуть прежнюю версию устарел — нажмите «Вернуть прежнюю версию» ещё раз", progress = null)

    private fun State.lookAtChannelStart() = copy(phase = "checking", message = null)
    private fun NodeUpdater.lookAtChannelDone(entry: UpdateChannel.Entry?, current: State): State =
        current.copy(lastCheckAt = now(), latestVersion = entry?.version, phase = "idle")

    private fun lookAtChannelFailed(e: Exception, current: State) = current.copy(
        phase = "idle",
        message = UpdateErrors.text(
            "проверить обновления",
            e,
            transient = false,
            repeat = "Проверить сейчас",
        ),
        progress = null,
    )

    private fun NodeUpdater.updateFailed(e: Exception, current: State) = current.copy(
        goBack = false,
        phase = "idle",
        message = UpdateErrors.text(
            when {
                // Checked before phase, because going back also runs in the "installing" phase.
                backAsked() -> "вернуть прежнюю версию"
                current.phase == "installing" -> "установить обновление"
                else -> "скачать обновление"
            },
            e,
            transient = true,
        ),
        progress = null,
        failed = true,
    )
    /**
     * With no message, only the prompt remains.
     */
    private fun State.updateFinished(): State = copy(message = (message?.let { "$it. " } ?: "") + "Нажмите «Обновить» ещё раз")

    private fun NodeUpdater.updateOnceStart(current: State) =
        current.copy(goBack = false, phase = "checking", message = null, startedAt = now(), failed = false)
    private fun NodeUpdater.updateOnceEntryKnown(entry: UpdateChannel.Entry?, current: State) = current.copy(
        lastCheckAt = now(), latestVersion = entry?.version, phase = "idle")
    /**
     * A non-null since selects the network-hold wording.
     */
    private fun State.updateOnceSince(entry: UpdateChannel.Entry, since: Long?): State =
        copy(message = NodeUpdateView.heldText(entry.version, since != null))
    private fun State.updateOnceSkip(entry: UpdateChannel.Entry): State = copy(bad = bad - entry.version, network = network - entry.version)
    private fun State.updateOnceDownloadStart(entry: UpdateChannel.Entry) = copy(phase = "downloading", message = "Скачиваю ZenmeRex ${entry.version}", progress = 0)
    private fun NodeUpdater.updateOnceProgress(entry: UpdateChannel.Entry, done: Long, total: Long): Unit {
        // Multiplies in Long before dividing, e.g. 512 of 2048 bytes gives 25. An unknown total (0
        // or less) gives null.
        val pct = if (total > 0) (done * 100 / total).toInt() else null
        // Saves once per percent, or when a resume notice replaced the download message.
        if (pct != state.progress || state.message != "Скачиваю ZenmeRex ${entry.version}") {
            save { it.updateOnceDownloadProgress(entry, pct) }
        }
    }

    private fun State.updateOnceDownloadProgress(entry: UpdateChannel.Entry, pct: Int?) =
        copy(message = "Скачиваю ZenmeRex ${entry.version}", progress = pct)

    private fun State.updateOnceResuming(e: Throwable, ms: Long) = copy(message = UpdateErrors.resuming(e, ms))
    /**
     * Whole seconds only, so 2500 ms is logged as 2 s.
     */
    private fun NodeUpdater.updateOnceBroke(e: Throwable, ms: Long): Unit {
        log("node: the download broke off, going on in ${ms / 1000} s: ${UpdateErrors.detail(e)}")
        save { its -> its.updateOnceResuming(e, ms) }
    }

    private fun State.updateOnceInstalling(entry: UpdateChannel.Entry) =
        copy(phase = "installing", message = "Распаковываю ZenmeRex ${entry.version}", progress = 0)

    private fun updateOnceInstallProgress(pct: Int?, current: State) = current.copy(progress = pct)
    private fun NodeUpdater.updateOnceInstallOuter(done: Int, total: Int): Unit {
        // Example: 3 of 12 entries gives 25. A total of 0 gives null.
        val pct = if (total > 0) done * 100 / total else null
        if (pct != state.progress) save { updateOnceInstallProgress(pct, it) }
    }

    /**
     * A rejected version joins bad.
     */
    private fun State.updateOnceRejected(installed: NodeHost.Installed, why: String) = copy(
            bad = bad + installed.version,
            phase = "idle", message = "Версия ${installed.version} не подходит: $why",
            progress = null,
        )

    /**
     * The version installed now becomes the one to return to.
     */
    private fun State.updateOnceTrying(installed: NodeHost.Installed, currentInstalled: NodeHost.Installed?) = copy(
                trying = Trying(installed.version, currentInstalled?.version, now()),
                phase = "trying", message = "Проверяю новую версию ZenmeRex ${installed.version}",
                progress = null,
            )
    private fun NodeUpdater.goBackStart(current: State) =
        current.copy(goBack = false, progress = null, startedAt = now(), failed = false)
    /**
     * Clears previous and confirmed so neither names a version that is not on this computer.
     */
    private fun State.goBackFailed() =
        copy(previous = null, confirmed = null, phase = "idle",
            message = "Прежней версии ZenmeRex на этом компьютере нет — вернуться не на что")

    private fun State.goBackWhy(why: String) = copy(previous = null, confirmed = null, phase = "idle", message = why)
    private fun State.goBackInstalling() = copy(goBack = true, phase = "installing", progress = null)
    private fun State.goBackIdle() = copy(goBack = false, phase = "idle", message = null)
    /**
     * back = true stops tickUpdated from recording previous and confirmed.
     */
    private fun State.goBackTrying(previous: String, currentInstalled: NodeHost.Installed?) = copy(
                goBack = false,
                trying = Trying(previous, currentInstalled?.version, now(), back = true),
                phase = "trying", message = "Проверяю прежнюю версию ZenmeRex $previous",
                progress = null,
            )
}
