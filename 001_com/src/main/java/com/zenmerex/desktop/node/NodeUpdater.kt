package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Обновляет node ZenmeRex по каналу обновлений и умеет вернуть прежнюю версию.
 */
class NodeUpdater(
    private val host: NodeHost,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = { println(it) },
    private val fetch: suspend () -> UpdateChannel.Manifest = { UpdateChannel.fetch() },
    private val download: (suspend (UpdateChannel.Entry, File, (Long, Long) -> Unit) -> File)? = null,
    private val now: () -> Long = System::currentTimeMillis,
    private val healthyMs: Long = HEALTHY_MS,
    private val trialMs: Long = TRIAL_MS,
    private val sickMs: Long = 900_000L,
    private val retryMs: Long = RETRY_SOON_MS,
    private val onLine: () -> Boolean = { host.connected() },
    /** Версия, которая сейчас работает: у демона, а если он молчит — установленная. */
    private val running: () -> String? = { host.daemonVersion ?: host.installed()?.version },
    private val onWorks: (String) -> Unit = {},
    private val fits: (NodeHost.Installed) -> String? = { null },
    private val busy: suspend () -> Boolean = { false },
    private val answering: suspend () -> List<String> = { emptyList() },
    private val downloads: suspend () -> Long = { 0L },
    private val reachable: suspend () -> Boolean = { true },
    private val stallMs: Long = 600_000L,
    private val linkWaitMs: Long = 900_000L,
    private val busyPollMs: Long = 60_000L,
    private val ownServer: () -> Boolean = { false },
) {
    private val file = File(host.root, FILE)
    private val checkRequest = File(host.root, CHECK_REQUEST)
    private val updateNow = File(host.root, UPDATE_NOW)

    private var job: Job? = null
    private var retryAt = 0L
    private var watchingSince: Long? = null
    private var onLineSince: Long? = null
    // The node counts as offline from construction until a connection is seen.
    private var offLineSince: Long? = now()
    private var watchedPid: Long? = null
    private var watchedRunning: String? = null

    /** Сохранённое состояние обновления; при отсутствии файла — пустое. */
    @Volatile
    var state: State = read(host.root) ?: State()
        private set

    private val lock = Any()
    private var trialOnLineMs = 0L
    private var lastTickAt: Long? = null

    // Written from a coroutine in the scope and read from other threads, hence volatile.
    @Volatile
    private var trialUnreached = false
    private var reachJob: Job? = null
    private var reachAskedAt = 0L
    private var removing: Job? = null

    private fun save(change: (State) -> State) {
        // The lock keeps concurrent read-modify-write calls from losing each other's changes.
        synchronized(lock) {
            val next = change(state)
            runCatching { write(host.root, next) }   // ошибка записи не мешает обновить состояние в памяти
            state = next
        }
    }

    /** Узел на связи не меньше [healthyMs]. */
    private val healthy: Boolean
        get() = onLineSince?.let { now() - it >= healthyMs } == true

    /**
     * Не чаще раза в [REACH_EVERY_MS] проверяет в фоне, доступна ли сеть;
     * явный отказ отмечается в [trialUnreached].
     */
    private fun askReach(t: Long) {
        if (reachJob?.isActive == true) return
        if (t - reachAskedAt < REACH_EVERY_MS) return
        // The interval counts from when a check starts, not when it finishes.
        reachAskedAt = t
        reachJob = scope.launch {
            //  сбой самой проверки не считается недоступностью
            val r = try { reachable() } catch (t: CancellationException) { throw t } catch (_: Exception) { null }
            // Only an explicit false sets the flag; true or a failed check leaves it as it was.
            if (r == false) trialUnreached = true
        }
    }

    companion object {
        const val WENT_BACK = "ZenmeRex возвращён на версию"

        const val NO_VERSION_BEFORE =
            "Прежней версии ZenmeRex на этом компьютере нет — вернуться не на что"

        const val REINSTALL =
            "Если ZenmeRex на компьютере работает неправильно, установите приложение заново с сайта — оно поставит текущую версию начисто."

        /**
         * 600 000 ms = 10 minutes.
         */
        const val BACK_KEPT_MS = 600_000L

        const val FILE = "node-update.json"

        /** Состояния, в которых новая версия ещё не поставлена. */
        private val BEFORE_SWITCH = setOf("checking", "downloading", "installing", "waiting-link", "waiting", "waiting-modules")

        const val CHECK_REQUEST = "node-update-check"
        const val UPDATE_NOW = "node-update-now"

        /** Значения, которые может нести файл [UPDATE_NOW]. */
        const val UPDATE_NOW_FORCE = "force"
        const val UPDATE_NOW_RETRY = "retry"
        const val UPDATE_NOW_BACK = "back"

        /**
         * 60 × 60 000 ms = 3 600 000 ms, one hour.
         */
        const val NETWORK_HOLD_MS = 60 * 60_000L
        const val REACH_EVERY_MS = 30_000L
        /**
         * 90 000 ms = 90 seconds.
         */
        const val HEALTHY_MS = 90_000L
        /**
         * 2 × 60 000 ms = 2 minutes.
         */
        const val RETRY_SOON_MS = 2 * 60_000L
        /**
         * 86 400 000 ms = 24 hours.
         */
        const val REQUEST_KEPT_MS = 86_400_000L
        /**
         * 6 × 60 000 ms = 6 minutes.
         */
        const val TRIAL_MS = 6 * 60_000L
    }
}
