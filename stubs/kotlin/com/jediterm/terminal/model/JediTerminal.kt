// Stand-in for the terminal emulator library (not served by any registry here): the terminal's
// state — cursor, modes — and the operations the escape-sequence reader applies to the screen.
package com.jediterm.terminal.model

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TerminalOutputStream

/**
 * Keeps a 0-based cursor over a TerminalTextBuffer and writes and erases its cells under the
 * buffer's lock, wrapping and scrolling on line feed. Report answers go to the stream set by
 * setTerminalOutput and are dropped until one is set.
 */
class JediTerminal(
    private val display: TerminalDisplay,
    private val buffer: TerminalTextBuffer,
    val styleState: StyleState,
) {
    private var output: TerminalOutputStream? = null
    private var x = 0  // 0-based; may equal width after the last column is written
    private var y = 0
    private var applicationCursorKeys = false

    /** 1-based, as callers expect. */
    val cursorX: Int get() = x.coerceAtMost(buffer.width - 1) + 1
    val cursorY: Int get() = y + 1

    fun setTerminalOutput(out: TerminalOutputStream) { output = out }

    /**
     * origin is ignored in this stub.
     */
    fun resize(size: TermSize, origin: RequestOrigin) = locked {
        buffer.resize(size.columns, size.rows)
        x = x.coerceAtMost(buffer.width - 1)
        y = y.coerceAtMost(buffer.height - 1)
    }

    /** The bytes a special key sends, by AWT virtual key code; null when it has none. */
    fun getCodeForKey(key: Int, modifiers: Int): ByteArray? {
        // modifiers is never read here, so a modified key sends the same bytes as the plain key,
        // unlike the library, which encodes modifiers into the sequence.
        val csi = if (applicationCursorKeys) "\u001bO" else "\u001b["
        val s = when (key) {
            38 -> csi + "A"
            40 -> csi + "B"
            39 -> csi + "C"
            37 -> csi + "D"
            36 -> csi + "H"
            35 -> csi + "F"
            33 -> "\u001b[5~"
            34 -> "\u001b[6~"
            127 -> "\u001b[3~"
            else -> return null
        }
        return s.toByteArray()
    }

    fun distanceToLineEnd(): Int = (buffer.width - x).coerceAtLeast(1)

    fun writeCharacters(text: String) = locked {
        for (c in text) {
            if (x >= buffer.width) { x = 0; lineFeedLocked() }
            val line = buffer.getLine(y)
            line.chars[x] = c
            line.styles[x] = styleState.current
            x++
        }
    }

    fun newLine() = locked { lineFeedLocked() }

    private fun lineFeedLocked() {
        if (y == buffer.height - 1) buffer.scrollUp() else y++
    }

    fun carriageReturn() { x = 0 }
    fun backspace() { if (x > 0) x = x.coerceAtMost(buffer.width) - 1 }
    fun horizontalTab() { x = ((x / 8 + 1) * 8).coerceAtMost(buffer.width - 1) }
    fun beep() = display.beep()

    fun cursorPosition(col: Int, row: Int) {
        x = (col - 1).coerceIn(0, buffer.width - 1)
        y = (row - 1).coerceIn(0, buffer.height - 1)
    }

    fun moveCursor(dx: Int, dy: Int) = cursorPosition(x.coerceAtMost(buffer.width - 1) + 1 + dx, y + 1 + dy)
    fun cursorColumn(col: Int) = cursorPosition(col, y + 1)

    /** EL: 0 cursor to end, 1 start to cursor, 2 whole line. */
    fun eraseInLine(mode: Int) = locked {
        val line = buffer.getLine(y)
        when (mode) {
            1 -> line.clear(0, x + 1, buffer.blank())
            2 -> line.clear(0, buffer.width, buffer.blank())
            else -> line.clear(x, buffer.width, buffer.blank())
        }
    }

    /** ED: 0 cursor to end of screen, 1 start to cursor, 2 and 3 whole screen. */
    fun eraseInDisplay(mode: Int) = locked {
        val blank = buffer.blank()
        when (mode) {
            1 -> { for (r in 0 until y) buffer.getLine(r).clear(0, buffer.width, blank); buffer.getLine(y).clear(0, x + 1, blank) }
            2, 3 -> for (r in 0 until buffer.height) buffer.getLine(r).clear(0, buffer.width, blank)
            else -> { buffer.getLine(y).clear(x, buffer.width, blank); for (r in y + 1 until buffer.height) buffer.getLine(r).clear(0, buffer.width, blank) }
        }
    }

    fun setPrivateMode(mode: Int, on: Boolean) {
        when (mode) {
            1 -> applicationCursorKeys = on
            25 -> display.setCursorVisible(on)
            2004 -> display.setBracketedPasteMode(on)
        }
    }

    fun setWindowTitle(title: String) = display.setWindowTitle(title)

    /** DSR 6: the cursor position report. */
    fun reportCursorPosition() = output?.sendString("\u001b[$cursorY;${cursorX}R", false)

    /** DA: answers as a VT102. */
    fun reportDeviceAttributes() = output?.sendString("\u001b[?6c", false)

    private inline fun locked(block: () -> Unit) {
        buffer.lock()
        try { block() } finally { buffer.unlock() }
    }
}
