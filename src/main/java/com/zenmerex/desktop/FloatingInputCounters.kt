/*
 * Counts keyboard and mouse presses per account and keeps them in the preference store. Each
 * account has one StateFlow of InputCounterSnapshot, loaded from the store on first use. record
 * adds samples, status sets the reason counting fails, and configure and reset change settings and
 * save at once. tick rolls the day over and writes pending counts at most every 30 seconds, and
 * flush writes them now. All public calls lock on the instance, so they may come from different
 * threads.
 */
package com.zenmerex.desktop

import com.zenmerex.app.PrefStore
import com.zenmerex.app.core.crypto.HJson
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The keyboard and mouse press counts per account: today's, all-time and since the last reset.
 * Samples are added in memory and written to [store] at most every [SAVE_MS], and on [flush].
 */
class FloatingInputCounters(private val store: PrefStore) {
    /**
     * Per account: its live snapshot, when it was last written, and whether it has changes not yet
     * written.
     */
    private val states = HashMap<String, MutableStateFlow<InputCounterSnapshot>>()
    private val savedAt = HashMap<String, Long>()
    private val dirty = HashSet<String>()

    private fun key(account: String) = "desktop.floating.inputCounter.$account"

    /**
     * Loads the account on first use. A missing or unreadable stored value starts a fresh
     * snapshot. This is called inside other locked methods, and the lock is reentrant.
     */
    private fun flow(account: String): MutableStateFlow<InputCounterSnapshot> = synchronized(this) {
        states.getOrPut(account) {
            val saved = store.getString(key(account), null)
                ?.let { runCatching { HJson.decodeFromString(InputCounterSnapshot.serializer(), it) }.getOrNull() }
            MutableStateFlow(saved ?: InputCounterSnapshot())
        }
    }

    fun snapshot(account: String): InputCounterSnapshot = flow(account).value

    fun observe(account: String): StateFlow<InputCounterSnapshot> = flow(account)

    /** Adds a sample of presses, starting a new day's count when the day changed. */
    fun record(account: String, counts: InputCounts) = synchronized(this) {
        val f = flow(account)
        // The day is rolled first, so a sample taken after midnight starts the new day's count
        // instead of adding to yesterday's.
        val s = rolled(f.value)
        f.value = s.copy(today = s.today + counts, total = s.total + counts)
        dirty += account
    }

    /** Why counting does not work right now; null once it does. */
    fun status(account: String, issue: String?) = synchronized(this) {
        val f = flow(account)
        // Set only when the reason changes, so observers are not woken for the same value.
        if (f.value.issue != issue) f.value = f.value.copy(issue = issue)
    }

    /** Rolls the day over and writes pending counts once they are old enough. */
    fun tick(account: String) = synchronized(this) {
        val f = flow(account)
        val s = rolled(f.value)
        // A day rollover counts as a change that must be written.
        if (s != f.value) { f.value = s; dirty += account }
        // An account never saved counts as saved at 0, so its first dirty tick writes at once. For
        // example, with the last save at 10,000 ms, a tick at 35,000 does not write (25,000 <
        // 30,000), but one at 40,000 does.
        if (account in dirty && System.currentTimeMillis() - (savedAt[account] ?: 0L) >= SAVE_MS) save(account)
    }

    fun flush(account: String) = synchronized(this) { if (account in dirty) save(account) }

    fun configure(
        account: String,
        enabled: Boolean? = null,
        showMouse: Boolean? = null,
        showKeyboard: Boolean? = null,
    ) = synchronized(this) {
        val f = flow(account)
        val s = f.value
        f.value = s.copy(
            enabled = enabled ?: s.enabled,
            showMouse = showMouse ?: s.showMouse,
            showKeyboard = showKeyboard ?: s.showKeyboard,
            // the first switch-on starts the count
            since = if (enabled == true && s.since == 0L) System.currentTimeMillis() else s.since,
        )
        // Settings are written at once, without waiting for tick.
        save(account)
    }

    /** Starts the count under the avatar from zero; the all-time totals stay. */
    fun reset(account: String) = synchronized(this) {
        val f = flow(account)
        // The checkpoint takes the current all-time total. today and total are left as they are.
        f.value = f.value.copy(checkpoint = f.value.total, since = System.currentTimeMillis())
        save(account)
    }

    private fun rolled(s: InputCounterSnapshot): InputCounterSnapshot {
        // The day is the ISO date in the system's zone. A different stored day resets only today.
        val day = LocalDate.now().toString()
        return if (s.day == day) s else s.copy(day = day, today = InputCounts())
    }

    /**
     * Writes the snapshot, records the time, and clears the dirty flag. Callers already hold the
     * lock.
     */
    private fun save(account: String) {
        store.edit().putString(key(account), HJson.encodeToString(InputCounterSnapshot.serializer(), flow(account).value)).apply()
        savedAt[account] = System.currentTimeMillis()
        dirty -= account
    }

    private companion object {
        const val SAVE_MS = 30_000L
    }
}
