/*
 * Locks the app on start, after a background stay of at least awayGraceMs, and in Idle mode after
 * no input for the configured minutes, publishing the state through locked. hidden and shown share
 * awaySince, while input and tick share lastInput. unlock runs a caller's check under a mutex, so
 * only one prompt runs at a time.
 */
package com.zenmerex.app.core.lock

import com.zenmerex.app.AppPrefs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Clock

/**
 * Блокировка приложения: при запуске, после ухода в фон дольше [awayGraceMs]
 * и, в режиме [Mode.Idle], после простоя. Снимается через [unlock].
 */
class AppLock(
    private val prefs: AppPrefs,
    private val awayGraceMs: Long,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked
    // Set by lock to "start", "away" or "idle" and cleared by unlocked.
    @Volatile var reason: String? = null
        private set
    // Non-null while the app is in the background; only the first hidden call sets it, so repeated
    // calls keep the earliest time.
    @Volatile private var awaySince: Long? = null
    @Volatile private var lastInput = clock()
    private val asking = Mutex()

    // Сигнал «спросить подтверждение заново».
    val askAgain = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    enum class Mode(val id: String, val title: String) {
        Off("off", "Выключена"),
        Open("open", "При открытии"),
        Idle("idle", "И после простоя");

        companion object {
            /** Неизвестный идентификатор считается выключенной блокировкой. */
            fun of(id: String): Mode = entries.firstOrNull { it.id == id } ?: Off
        }
    }

    // Reread from prefs on every access, so a changed setting applies at the next call.
    val mode: Mode get() = Mode.of(prefs.appLockMode)
    private val on get() = mode != Mode.Off

    fun started() { if (on) lock("start") }
    /** Приложение ушло в фон: запоминаем момент ухода, без отсрочки блокируем сразу. */
    fun hidden() {
        if (awaySince == null) awaySince = clock()
        if (on && awayGraceMs <= 0) lock("away")
    }

    fun shown() {
        awaySince?.let { away ->
            awaySince = null
            // With awayGraceMs 30000, leaving at 100000 and returning at 125000 gives 25000 and no
            // lock; returning at 130000 locks.
            if (on && clock() - away >= awayGraceMs) lock("away")
            lastInput = clock() // с возвратом отсчёт бездействия заново
        }
    }

    fun input() { lastInput = clock() }

    /** Дёргается таймером: в режиме «при бездействии» считает простой. */
    fun tick() {
        // There is no idle lock while already locked or in the background.
        if (mode != Mode.Idle || _locked.value || awaySince != null) return
        // A stored value below 1 counts as one minute; 5 minutes needs 300000 ms without input.
        val minutes = prefs.appLockIdleMinutes.coerceAtLeast(1)
        if (clock() - lastInput >= minutes * 60_000L) lock("idle")
    }

    /** Скрывать ли содержимое: замок включён и заблокирован или приложение в фоне. */
    fun contentHidden(): Boolean = on && (_locked.value || awaySince != null)

    /** отперли, и время работы сбросить, иначе в idle сразу опять стучится */
    fun unlocked() { _locked.value = false; reason = null; input() }

    suspend fun unlock(check: suspend () -> UserCheck.Result): UserCheck.Result {
        if (!on) { unlocked(); return UserCheck.Result.Confirmed }
        // tryLock fails without waiting while another check runs, so a second caller gets Busy
        // instead of a second prompt.
        if (!asking.tryLock()) return UserCheck.Result.Busy
        try {
            val r = check()
            // Unavailable also unlocks, so a missing confirmation method does not keep the app
            // locked; Refused and Busy leave it locked.
            if (r == UserCheck.Result.Confirmed || r is UserCheck.Result.Unavailable) unlocked()
            return r
        } finally { asking.unlock() }
    }

    private fun lock(why: String) {
        if (_locked.value) return
        reason = why
        _locked.value = true
    }

    companion object {
        @Volatile var current: AppLock? = null
        fun lockedNotice(who: String): String =
            "Новое сообщение от ${who.ifBlank { "агента" }}"
    }
}
