// Stand-in for the terminal emulator library (not served by any registry here): reads the
// program's output and applies it to the terminal — printable text, line feed, carriage return,
// backspace, tab, SGR colours and attributes, cursor moves, erasing, a few private modes, window
// titles and the cursor-position/device-attribute queries. Other sequences are read and dropped.
package com.jediterm.terminal.emulator

import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TerminalDataStream
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.TextStyle.Option
import com.jediterm.terminal.model.JediTerminal

class JediEmulator(private val stream: TerminalDataStream, private val terminal: JediTerminal) {
    private var ended = false

    fun hasNext(): Boolean = !ended

    /** Reads and applies one character or sequence; the end of the stream ends the emulator. */
    fun next() {
        try {
            val c = stream.getChar()
            when (c) {
                '\u001b' -> escape()
                '\n', '\u000b', '\u000c' -> terminal.newLine()
                '\r' -> terminal.carriageReturn()
                '\b' -> terminal.backspace()
                '\t' -> terminal.horizontalTab()
                '\u0007' -> terminal.beep()
                else -> if (c >= ' ' && c != '\u007f') {
                    stream.pushChar(c)
                    terminal.writeCharacters(stream.readNonControlCharacters(terminal.distanceToLineEnd()))
                }
            }
        } catch (_: TerminalDataStream.EOF) {
            ended = true
        }
    }

    /**
     * Any other escape, such as ESC 7, ESC 8 or ESC M, is read and dropped here. JediTerm saves
     * and restores the cursor or reverse-indexes for those.
     */
    private fun escape() {
        when (stream.getChar()) {
            '[' -> csi()
            ']' -> osc()
            '(', ')', '*', '+' -> stream.getChar()  // character set choice: read and ignored
            else -> {}
        }
    }

    /**
     * Scroll regions (r) and inserting or deleting lines or characters (L, M, @, P) do nothing
     * here, while JediTerm applies them.
     */
    private fun csi() {
        val params = StringBuilder()
        var c = stream.getChar()
        while (c in '0'..'?') { params.append(c); c = stream.getChar() }
        while (c in ' '..'/') c = stream.getChar()  // intermediate bytes
        val private = params.startsWith("?")
        val args = params.removePrefix("?").split(';').map { it.toIntOrNull() }
        fun arg(i: Int, default: Int) = args.getOrNull(i)?.takeIf { it != 0 } ?: default
        when (c) {
            'm' -> if (!private) sgr(args.map { it ?: 0 })
            'A' -> terminal.moveCursor(0, -arg(0, 1))
            'B' -> terminal.moveCursor(0, arg(0, 1))
            'C' -> terminal.moveCursor(arg(0, 1), 0)
            'D' -> terminal.moveCursor(-arg(0, 1), 0)
            'G' -> terminal.cursorColumn(arg(0, 1))
            'H', 'f' -> terminal.cursorPosition(arg(1, 1), arg(0, 1))
            'J' -> terminal.eraseInDisplay(args[0] ?: 0)
            'K' -> terminal.eraseInLine(args[0] ?: 0)
            'h', 'l' -> if (private) args.forEach { it?.let { m -> terminal.setPrivateMode(m, c == 'h') } }
            'n' -> if (args[0] == 6) terminal.reportCursorPosition()
            'c' -> if (!private) terminal.reportDeviceAttributes()
        }
    }

    /** OSC 0/2 set the window title; the string ends with BEL or ESC \. */
    private fun osc() {
        val s = StringBuilder()
        while (true) {
            val c = stream.getChar()
            if (c == '\u0007') break
            if (c == '\u001b') { stream.getChar(); break }
            s.append(c)
        }
        val parts = s.split(';', limit = 2)
        if (parts.size == 2 && (parts[0] == "0" || parts[0] == "2")) terminal.setWindowTitle(parts[1])
    }

    private fun sgr(codes: List<Int>) {
        val st = terminal.styleState
        var fg = st.current.foreground
        var bg = st.current.background
        val opts = st.current.options().toMutableSet()
        var i = 0
        fun color(): TerminalColor? = when (codes.getOrNull(i + 1)) {
            5 -> TerminalColor.index(codes.getOrElse(i + 2) { 0 }).also { i += 2 }
            2 -> TerminalColor.rgb(codes.getOrElse(i + 2) { 0 }, codes.getOrElse(i + 3) { 0 }, codes.getOrElse(i + 4) { 0 }).also { i += 4 }
            else -> null
        }
        while (i < codes.size) {
            when (val n = codes[i]) {
                0 -> { fg = null; bg = null; opts.clear() }
                1 -> opts += Option.BOLD
                2 -> opts += Option.DIM
                3 -> opts += Option.ITALIC
                4 -> opts += Option.UNDERLINED
                7 -> opts += Option.INVERSE
                8 -> opts += Option.HIDDEN
                22 -> { opts -= Option.BOLD; opts -= Option.DIM }
                23 -> opts -= Option.ITALIC
                24 -> opts -= Option.UNDERLINED
                27 -> opts -= Option.INVERSE
                28 -> opts -= Option.HIDDEN
                in 30..37 -> fg = TerminalColor.index(n - 30)
                38 -> fg = color()
                39 -> fg = null
                in 40..47 -> bg = TerminalColor.index(n - 40)
                48 -> bg = color()
                49 -> bg = null
                in 90..97 -> fg = TerminalColor.index(n - 90 + 8)
                in 100..107 -> bg = TerminalColor.index(n - 100 + 8)
            }
            i++
        }
        st.current = TextStyle(fg, bg, opts)
    }
}
