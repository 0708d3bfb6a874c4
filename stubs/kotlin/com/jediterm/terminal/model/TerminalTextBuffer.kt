// Stand-in for the terminal emulator library (not served by any registry here): the screen's
// text — a grid of styled cells, with the lines scrolled off the top kept as history.
package com.jediterm.terminal.model

import com.jediterm.terminal.TextStyle
import java.util.concurrent.locks.ReentrantLock

/** The style new text is written with. */
class StyleState {
    /**
     * Lines are fixed-width char and style arrays, and scrollUp moves the top line into a history
     * capped at historyMax. resize pads or cuts lines without rewrapping their text.
     * TerminalSelection has no members here.
     */
    @Volatile var current: TextStyle = TextStyle()
}

/** Nothing is ever selected in this stand-in. */
class TerminalSelection

/** One row of cells. */
class TerminalLine(width: Int, style: TextStyle = TextStyle()) {
    /** A run of cells that share a style. */
    class TextEntry(val style: TextStyle, val text: CharSequence)

    internal var chars = CharArray(width) { ' ' }
    internal var styles = Array(width) { style }

    val entries: List<TextEntry>
        get() {
            val out = ArrayList<TextEntry>()
            var start = 0
            for (i in 1..chars.size) {
                if (i == chars.size || styles[i] != styles[start]) {
                    if (i > start) out += TextEntry(styles[start], String(chars, start, i - start))
                    start = i
                }
            }
            return out
        }

    internal fun resize(width: Int, fill: TextStyle) {
        val old = chars.size
        chars = chars.copyOf(width).also { for (i in old until width) it[i] = ' ' }
        styles = Array(width) { if (it < old) styles[it] else fill }
    }

    internal fun clear(from: Int, to: Int, style: TextStyle) {
        for (i in from.coerceAtLeast(0) until to.coerceAtMost(chars.size)) { chars[i] = ' '; styles[i] = style }
    }
}

class TerminalTextBuffer(width: Int, height: Int, private val styleState: StyleState, private val historyMax: Int) {
    var width = width
        private set
    var height = height
        private set
    private val lock = ReentrantLock()
    private val history = ArrayDeque<TerminalLine>()
    private val screen = ArrayList<TerminalLine>().apply { repeat(height) { add(TerminalLine(width)) } }

    fun lock() = lock.lock()
    fun unlock() = lock.unlock()

    val historyLinesCount: Int get() = history.size

    /** Screen line [i] (0-based); negative indexes read history, -1 being the newest. */
    fun getLine(i: Int): TerminalLine = if (i < 0) history[history.size + i] else screen[i]

    /** Moves the top line into history and adds a blank line at the bottom. */
    internal fun scrollUp() {
        history.addLast(screen.removeAt(0))
        while (history.size > historyMax) history.removeFirst()
        screen.add(TerminalLine(width, blank()))
    }

    internal fun resize(cols: Int, rows: Int) {
        for (line in screen) line.resize(cols, blank())
        while (screen.size > rows) scrollUp().also { screen.removeAt(screen.size - 1) }
        while (screen.size < rows) screen.add(TerminalLine(cols, blank()))
        width = cols
        height = rows
    }

    /** Clearing keeps the current background, as terminals do. */
    internal fun blank() = TextStyle(background = styleState.current.background)
}
