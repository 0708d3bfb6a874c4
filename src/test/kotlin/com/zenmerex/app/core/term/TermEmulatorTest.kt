/*
 * Feeds escape sequences to a 20×4 `TermEmulator` and inspects its snapshot. Replies the emulator
 * sends back are collected in a queue. Redraw callbacks release a semaphore, so `show` can wait
 * for drawing before it takes a snapshot.
 */
package com.zenmerex.app.core.term

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TermEmulatorTest {
    private val answers = LinkedBlockingQueue<String>()
    private val drawn = Semaphore(0)
    private val term = TermEmulator(20, 4, respond = { answers.put(it) }, changed = { drawn.release() })

    /** Feeds [text], then an empty-screen no-op, and waits until the emulator has drawn both. */
    private fun show(text: String): TermScreen {
        term.feed(text)
        term.feed("\u001b[0m")
        assertTrue(drawn.tryAcquire(5, TimeUnit.SECONDS), "the emulator never drew")
        return term.snapshot()
    }

    @Test
    fun shellOutputLandsOnTheScreenWithItsColours() {
        val screen = show("$ ls\r\n\u001b[31mred\u001b[0m plain\r\nab\bX")
        // The backspace in "ab\bX" moves the cursor back one column, so X overwrites b and the row
        // reads "aX".
        assertEquals("$ ls\nred plain\naX", screen.screenText())
        val red = screen.lines[screen.historyLines + 1].first()
        assertEquals("red", red.text)
        assertEquals(TermColors.indexed(1), red.fg)
        // The cursor ends on the third row, whose index is 2.
        assertEquals(2, screen.cursorY)
    }

    @Test
    fun scrolledLinesGoToHistoryAndCursorReportsAreAnswered() {
        // Six lines on a four-row screen push two lines into history. The trailing ESC[6n asks for
        // a cursor position report.
        val screen = show((1..6).joinToString("\r\n") { "line $it" } + "\u001b[6n")
        assertEquals(2, screen.historyLines)
        assertEquals("line 1", screen.text(0).trimEnd())
        assertEquals("line 6", screen.text(screen.lines.size - 1).trimEnd())
        assertEquals("\u001b[4;7R", answers.poll(5, TimeUnit.SECONDS))
    }
}
