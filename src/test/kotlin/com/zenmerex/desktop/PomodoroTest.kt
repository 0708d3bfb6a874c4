/*
 * Tests FloatingPomodoro against a clock the test moves by hand through now, with prefs kept in a
 * FilePrefStore file. tick compares the clock with the run's end and returns the events that have
 * happened. WorkDone turns the run into its break and BreakDone ends it, while today counts
 * finished work phases. The second test saves a run, then lets a new instance on the same file
 * catch up on both phases at once.
 */
package com.zenmerex.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The floating assistant's pomodoro runs work, then break, and counts the day's tomatoes. */
class PomodoroTest {
    private val file = File(Files.createTempDirectory("zenmerex-pomodoro").toFile(), "prefs.json")
    private var now = 1_700_000_000_000L

    @Test
    fun workTurnsIntoBreakThenEnds() {
        val timer = FloatingPomodoro(FilePrefStore(file), "acc", now = { now })
        timer.start(work = 25, rest = 5, task = "t1")
        // At 24 of 25 minutes nothing is due yet.
        now += 24 * 60_000L
        assertTrue(timer.tick().isEmpty())

        now += 60_000L
        val done = assertIs<FloatingPomodoro.Event.WorkDone>(timer.tick().single())
        assertEquals(1, done.count)
        assertEquals("t1", done.run.task)
        val rest = timer.state.value.run!!
        assertEquals(PomodoroRun.BREAK, rest.phase)
        // The break's end counts from the moment work ended: now plus five minutes.
        assertEquals(now + 5 * 60_000L, rest.endsAt)

        now += 5 * 60_000L
        assertIs<FloatingPomodoro.Event.BreakDone>(timer.tick().single())
        assertNull(timer.state.value.run)
        assertEquals(1, timer.today())
    }

    @Test
    fun aRestartPicksUpTheRunAndCatchesUpWhatEndedMeanwhile() {
        val store = FilePrefStore(file)
        FloatingPomodoro(store, "acc", now = { now }).start(work = 25, rest = 5)
        // flush writes the run into the file that the next store and instance read.
        store.flush()
        // Forty minutes cover the 25 of work and the 5 of break.
        now += 40 * 60_000L
        // the app was closed through work and break: both are told, in order
        val events = FloatingPomodoro(FilePrefStore(file), "acc", now = { now }).tick()
        assertEquals(listOf(FloatingPomodoro.Event.WorkDone::class, FloatingPomodoro.Event.BreakDone::class), events.map { it::class })
    }
}
