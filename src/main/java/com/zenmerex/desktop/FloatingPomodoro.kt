/*
 * Runs one account's pomodoro timer and keeps all of it in the preference store under keys scoped
 * to that account. The state flow holds the current run and the default lengths, read from the
 * store at construction. start, stop, skipBreak and setLengths write through to the store and then
 * update the flow. tick must be called over time: it moves an ended work run into its break and
 * clears an ended break, returning an event for each. The daily count and a bounded list of
 * handled chat request ids live in their own keys beside the run.
 */
package com.zenmerex.desktop

import com.zenmerex.app.PrefStore
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.pomodoro.Pomodoro
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the pomodoro shows: the run going (null = none) and the lengths a new run takes. */
data class PomodoroState(val run: PomodoroRun?, val work: Int, val rest: Int)

/**
 * The computer's pomodoro timer for one [account]: a work run, then its break. The run, the
 * lengths, today's count and the handled chat requests are kept in [store], so a restart
 * picks the timer up where it was.
 */
class FloatingPomodoro(
    private val store: PrefStore,
    private val account: String,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** What a [tick] found finished. */
    sealed interface Event {
        /**
         * The run as it was when it finished.
         */
        val run: PomodoroRun

        /** A work run ended; [count] is the pomodoros done today, this one included. */
        data class WorkDone(override val run: PomodoroRun, val count: Int) : Event

        /**
         * A break ended, and the timer is then left with no run.
         */
        data class BreakDone(override val run: PomodoroRun) : Event
    }

    private fun key(name: String) = "desktop.pomodoro.$account.$name"

    /**
     * An unreadable stored run loads as no run. Missing lengths fall back to the Pomodoro
     * defaults.
     */
    private val _state = MutableStateFlow(
        PomodoroState(
            run = store.getString(key("run"), null)?.let { runCatching { HJson.decodeFromString(PomodoroRun.serializer(), it) }.getOrNull() },
            work = store.getInt(key("work"), Pomodoro.WORK),
            rest = store.getInt(key("break"), Pomodoro.BREAK),
        ),
    )
    val state: StateFlow<PomodoroState> = _state

    /**
     * Writes to the store before updating the flow. A null run writes a null string for the key.
     */
    private fun setRun(run: PomodoroRun?) {
        store.edit().putString(key("run"), run?.let { HJson.encodeToString(PomodoroRun.serializer(), it) }).apply()
        _state.value = _state.value.copy(run = run)
    }

    /** Starts a work run, replacing any run going. */
    fun start(
        work: Int = _state.value.work,
        rest: Int = _state.value.rest,
        task: String? = null,
        label: String? = null,
        chat: String? = null,
        request: String? = null,
    ): PomodoroRun {
        val at = now()
        // Lengths are in minutes. For example, work 25 ends the run 1,500,000 ms after it starts.
        val run = PomodoroRun(PomodoroRun.WORK, at, at + work * 60_000L, work, rest, task, label, chat, request)
        setRun(run)
        return run
    }

    /** Stops the run going; returns it, or null when none was. */
    fun stop(): PomodoroRun? {
        val run = _state.value.run ?: return null
        setRun(null)
        return run
    }

    /** Ends a break at once; a work run is left as it is. */
    fun skipBreak() {
        // Only a run in its break is cleared. With no run, the check is false and nothing happens.
        if (_state.value.run?.working == false) setRun(null)
    }

    fun setLengths(work: Int = _state.value.work, rest: Int = _state.value.rest) {
        store.edit().putInt(key("work"), work).putInt(key("break"), rest).apply()
        _state.value = _state.value.copy(work = work, rest = rest)
    }

    /** Pomodoros finished today. */
    fun today(): Int = doneOn(dayOf(now()).toString())

    /** Pomodoros finished on [day], as stored: "day|count" of the last day one was done. */
    private fun doneOn(day: String): Int {
        // A missing value, or one that does not split into exactly two parts, counts as zero.
        val (at, count) = store.getString(key("today"), null)?.split('|')?.takeIf { it.size == 2 } ?: return 0
        // A count stored for another day, or one that is not a number, gives 0.
        return if (at == day) count.toIntOrNull() ?: 0 else 0
    }

    private fun dayOf(at: Long): LocalDate = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()

    /** Moves the run on past what has ended: a work run into its break, a break to no run. */
    fun tick(): List<Event> {
        val events = ArrayList<Event>()
        // No run gives an empty list.
        var run = _state.value.run ?: return events
        // Loops so one tick catches up on several phases after a long gap. For example, work
        // ending at 10:25 with a 5-minute break, ticked at 10:40: WorkDone, then the break ending
        // at 10:30 has also passed, so BreakDone and the run is cleared.
        while (now() >= run.endsAt) {
            if (run.working) {
                // The pomodoro counts for the day its work ended, not the day of the tick.
                val day = dayOf(run.endsAt).toString()
                val count = doneOn(day) + 1
                store.edit().putString(key("today"), "$day|$count").apply()
                events += Event.WorkDone(run, count)
                // The break starts when the work ended, not at the tick, so a late tick does not
                // stretch it.
                run = run.copy(phase = PomodoroRun.BREAK, startedAt = run.endsAt, endsAt = run.endsAt + run.rest * 60_000L)
            } else {
                events += Event.BreakDone(run)
                setRun(null)
                return events
            }
        }
        // The run is written only when something ended, so a tick with no change leaves the store
        // alone.
        if (events.isNotEmpty()) setRun(run)
        return events
    }

    /** Whether the chat request [id] was already taken here. */
    fun handled(id: String): Boolean = id in handledIds()

    fun markHandled(id: String) {
        // the newest requests are kept, enough to outlive any request's deadline
        val ids = (handledIds() - id + id).takeLast(HANDLED_KEPT)
        store.edit().putString(key("handled"), ids.joinToString("\n")).apply()
    }

    /**
     * Empty strings are dropped, so an empty stored value gives no ids.
     */
    private fun handledIds(): List<String> =
        store.getString(key("handled"), null)?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()

    private companion object {
        const val HANDLED_KEPT = 200
    }
}
