package com.zenmerex.app.core.update

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Ждёт, пока можно обновиться без потери работы, а не ставит в лоб.
 */
@StabilityInferred(parameters = 0)
class InstallWhenFree(
    private val scope: CoroutineScope,
    /** Заняты ли сейчас агенты. */
    private val busy: suspend () -> Boolean,
    /** Готов ли апк к установке. */
    private val ready: () -> Boolean,
    /** Ставит. */
    private val install: () -> Unit,
    /** Докачивает апк. */
    private val fetch: () -> Unit = {},
    /** Обновление ZenmeRex на компьютере, которое ждём до установки. */
    private val along: Along? = null,
    /** Идёт ли сейчас установка. */
    private val installing: () -> Boolean = { false },
    /** Кто именно занят. */
    private val who: () -> List<String> = { emptyList() },
    private val pollMs: Long = 30_000L,
    /** Как часто опрашивать [along]. */
    private val alongPollMs: Long = 2_000L,
    /** Сколько максимум ждать. А потом всё равно ставить, даже если занято. */
    private val maxWaitMs: Long = 6 * 60 * 60 * 1000L,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    enum class Wait { None, Download, Agents, Along }

    /** Чего сейчас ждём. */
    private val _waiting = MutableStateFlow(Wait.None)
    val waiting: StateFlow<Wait> = _waiting

    private var job: Job? = null
    @Volatile private var force = false
    /** Ждём ли вместе с [along]. */
    @Volatile private var withAlong = false
    /**
     * Решено ли ставить. Новый запрос сбрасывает решение, только если прежняя
     * оценка уже кончилась и установка не идёт.
     */
    private var decided = false

    fun request(force: Boolean = false) {
        synchronized(this) {
            // A decision is kept while its job is active or an install is running. A failing
            // installing() counts as not running.
            if (decided) {
                val running = job
                if (running?.isActive == true) return

                val installingNow = runCatching { installing() }.getOrDefault(false)
                if (installingNow) return

                decided = false
            }
            val running = job
            if (running?.isActive == true) {
                // Ожидание уже идёт: только подключаем сборку или ускоряем её.
                if (!withAlong) {
                    // Along joins only if it has not joined yet. A throwing or false start()
                    // leaves it out.
                    withAlong = runCatching { along?.start(force || this.force) }
                        .getOrDefault(false) == true
                } else if (force && !this.force) {
                    // An along that already joined is restarted with force only the first time
                    // force is raised.
                    along?.start(true)
                }
                if (force) this.force = true
                return
            }
            // A fresh wait drops any force left over from the previous one.
            this.force = force
            withAlong = runCatching { along?.start(force) }
                .getOrDefault(false) == true
            job = scope.launch {
                // This is when waiting began. The along phase ends once maxWaitMs has passed since
                // then, whatever going() says.
                val deadline = now()
                // Ожидание агентов считаем отдельно от времени сборки.
                var agents = 0L
                // Null means nothing has been fetched yet in the along phase, so the first pass
                // fetches at once.
                var fetched: Long? = null
                try {
                    while (true) {
                        // Пока идёт сборка и не вышло время.
                        if (withAlong && (now() - deadline) < maxWaitMs &&
                            runCatching { along?.going() }.getOrDefault(false) == true
                        ) {
                            _waiting.value = Wait.Along
                            // Недокачанный апк докачиваем, но не чаще раза в pollMs.
                            if (!ready()) {
                                val last = fetched
                                if (last == null || now() - last >= pollMs) {
                                    fetch()
                                    fetched = now()
                                }
                            }
                            delay(alongPollMs)
                            continue
                        }
                        if (!ready()) {
                            _waiting.value = Wait.Download
                            fetch()
                            delay(pollMs)
                            continue
                        }
                        // agents grows by pollMs per busy poll, not by real time. With the
                        // defaults, 6 h / 30 s gives at most 720 busy polls before installing
                        // anyway. A failing busy() counts as free.
                        if (!this@InstallWhenFree.force && agents < maxWaitMs &&
                            runCatching { busy() }.getOrDefault(false)
                        ) {
                            _waiting.value = Wait.Agents
                            delay(pollMs); agents += pollMs
                            continue
                        }
                        // Решение принимаем под замком, чтобы request видел его согласованно.
                        val go = synchronized(this@InstallWhenFree) {
                            // Along is checked again under the lock. If it is still going, decided
                            // stays false and the loop goes back to waiting instead of installing.
                            val retraction = withAlong &&
                                (now() - deadline) < maxWaitMs &&
                                runCatching { along?.going() }.getOrDefault(false) == true
                            if (!retraction && ready()) decided = true
                            decided
                        }
                        if (go) {
                            _waiting.value = Wait.None
                            install()
                            break
                        }
                    }
                } finally {
                    _waiting.value = Wait.None
                    // Cleared even on cancellation, so the next request calls along.start again.
                    withAlong = false
                }
            }
        }
    }

    /**
     * Человеческим языком, кого ждём. [Wait.None] — null.
     */
    fun note(): String? = when (_waiting.value) {
        Wait.None -> null
        Wait.Download -> "Обновится, как только скачается"
        // Falls back to the fixed text when along is null or has no note.
        Wait.Along -> along?.note()?.let { "Сначала ZenmeRex на компьютере: $it" }
            ?: "Сначала обновляется ZenmeRex на компьютере"
        Wait.Agents -> {
            val names = runCatching { who() }.getOrDefault(emptyList())
            if (names.isEmpty()) "Обновится, когда агенты закончат отвечать"
            else "Обновится, когда закончат отвечать: ${NodeUpdateView.whose(names)}"
        }
    }

    /**
     * Обновление ZenmeRex на компьютере, которое идёт до установки.
     */
    interface Along {
        /** Возвращает true, если обновление пошло. */
        fun start(force: Boolean): Boolean
        fun going(): Boolean
        /** Что сейчас происходит, или null. */
        fun note(): String?
    }
}
