package com.zenmerex.app.core.term

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.ArrayTerminalDataStream
import com.jediterm.terminal.CursorShape
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.TerminalDataStream
import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TerminalOutputStream
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.JediEmulator
import com.jediterm.terminal.emulator.mouse.MouseFormat
import com.jediterm.terminal.emulator.mouse.MouseMode
import com.jediterm.terminal.model.JediTerminal
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalLine
import com.jediterm.terminal.model.TerminalSelection
import com.jediterm.terminal.model.TerminalTextBuffer
import java.util.concurrent.LinkedBlockingQueue

/**
 * A terminal emulator backed by jediterm's emulation core.
 *
 * Threading: feed() appends to a queue that jediterm's state machine drains on
 * an internal thread; snapshot() locks the buffer and reads it, so it may be
 * called from any thread at any time.
 */
class TermEmulator(
    cols: Int,
    rows: Int,
    /** Bytes the emulator must answer with: cursor-position reports, device attributes. */
    private val respond: (String) -> Unit,
    private val changed: () -> Unit = {},
    history: Int = HISTORY,
) : AutoCloseable {

    /** Whether answers may flow; taken from the chunk currently being read. */
    private var answering = true
    private val queue = LinkedBlockingQueue<Chunk>()

    /** The queue is the stream: reads block until the next chunk arrives. */
    private val stream = object : ArrayTerminalDataStream(CharArray(0), 0, 0) {
        // set once a chunk is taken; changed() fires when the queue has drained
        private var fresh = false

        private fun fill() {
            // changed() fires once per burst, just before blocking on an empty queue, and never
            // before the first chunk.
            if (fresh && queue.isEmpty()) {
                fresh = false
                changed()
            }
            val c = queue.take()
            // END is matched by identity, so an empty chunk from anywhere else can never end the
            // stream.
            if (c === END) throw TerminalDataStream.EOF()
            fresh = true
            // Replies are allowed or muted per chunk, following the answer flag that chunk was fed
            // with.
            answering = c.answer
            myBuf = c.chars
            myOffset = 0
            myLength = c.chars.size
        }

        override fun getChar(): Char {
            // The queue is only touched once the current chunk is used up.
            if (myLength == 0) fill()
            return super.getChar()
        }

        override fun readNonControlCharacters(maxChars: Int): String {
            if (myLength == 0) fill()
            return super.readNonControlCharacters(maxChars)
        }
    }

    @Volatile private var cursorVisible = true
    @Volatile private var title: String? = null
    @Volatile var bracketedPaste: Boolean = false
        private set

    private val display = object : TerminalDisplay {
        override fun setCursor(x: Int, y: Int) {}
        override fun setCursorShape(cursorShape: CursorShape?) {}
        override fun beep() {}

        override fun scrollArea(scrollRegionTop: Int, scrollRegionSize: Int, dy: Int) {}

        override fun setCursorVisible(isCursorVisible: Boolean) {
            cursorVisible = isCursorVisible
        }

        override fun useAlternateScreenBuffer(useAlternateScreenBuffer: Boolean) {}
        override fun getWindowTitle(): String = title.orEmpty()

        override fun setWindowTitle(windowTitle: String) {
            title = windowTitle.ifBlank { null }
        }

        override fun getSelection(): TerminalSelection? = null
        override fun terminalMouseModeSet(mouseMode: MouseMode) {}
        override fun setMouseFormat(mouseFormat: MouseFormat) {}
        override fun ambiguousCharsAreDoubleWidth(): Boolean = false

        // tracked so paste() can wrap text in the bracketed-paste markers
        override fun setBracketedPasteMode(bracketedPasteModeEnabled: Boolean) {
            bracketedPaste = bracketedPasteModeEnabled
        }
    }

    private val style = StyleState()
    private val buffer = TerminalTextBuffer(cols, rows, style, history)
    private val terminal = JediTerminal(display, buffer, style).also { t ->
        t.setTerminalOutput(object : TerminalOutputStream {
            override fun sendBytes(response: ByteArray, userInput: Boolean) {
                // The response bytes are decoded with the platform default charset.
                if (answering) respond(String(response))
            }
            override fun sendString(string: String, userInput: Boolean) {
                if (answering) respond(string)
            }
        })
    }

    private val thread = Thread({
        val emulator = JediEmulator(stream, terminal)
        try {
            // EOF from the stream ends this loop, and so ends the thread.
            while (emulator.hasNext()) emulator.next()
        } catch (_: InterruptedException) {
        }
    }, "terminal").apply {
        // As a daemon, this thread never keeps the process alive on its own.
        isDaemon = true
        start()
    }

    val cols: Int get() = buffer.width
    val rows: Int get() = buffer.height

    private class Chunk(val chars: CharArray, val answer: Boolean)

    fun feed(text: String, answer: Boolean = true) {
        /**
         * Empty text is never queued, since a chunk with no chars would leave the stream nothing
         * to read after fill().
         */
        if (text.isNotEmpty()) queue.put(Chunk(text.toCharArray(), answer))
    }

    fun resize(cols: Int, rows: Int) {
        if (cols == buffer.width && rows == buffer.height) return
        terminal.resize(TermSize(cols, rows), RequestOrigin.User)
        // No chunk reports a resize through the stream, so changed() is called directly here.
        changed()
    }

    /**
     * Bytes to send for a special key; arrows and editing keys come from the
     * terminal's key encoder, so they follow its current mode.
     */
    fun key(key: TermKey): String = when (key) {
        TermKey.Esc -> "\u001b"
        TermKey.Tab -> "\t"
        TermKey.Enter -> "\r"
        TermKey.Backspace -> "\u007f"
        TermKey.CtrlC -> "\u0003"
        TermKey.CtrlD -> "\u0004"
        TermKey.CtrlZ -> "\u001a"
        // AWT virtual key codes, as jediterm's key encoder expects
        TermKey.Up -> code(38)
        TermKey.Down -> code(40)
        TermKey.Left -> code(37)
        TermKey.Right -> code(39)
        TermKey.Home -> code(36)
        TermKey.End -> code(35)
        TermKey.PageUp -> code(33)
        TermKey.PageDown -> code(34)
        TermKey.Delete -> code(127)
    }

    // An empty string comes back when the encoder has no code for the key.
    private fun code(vk: Int): String =
        terminal.getCodeForKey(vk, 0)?.let { String(it) }.orEmpty()

    /**
     * Pasted text, prepared as a real paste would be: line endings normalized
     * to CR, and the bracketed-paste markers when the program enabled them.
     */
    fun paste(text: String): String {
        // "\r\n" is replaced first, so a CRLF pair becomes one CR rather than two.
        val lf = text.replace("\r\n", "\r").replace('\n', '\r')
        return if (bracketedPaste) "\u001b[200~$lf\u001b[201~" else lf
    }

    fun snapshot(maxHistory: Int = SNAPSHOT_HISTORY): TermScreen {
        buffer.lock()
        try {
            // History is capped by both the lines actually kept and maxHistory; with 0 the
            // snapshot holds only the visible screen.
            val history = minOf(buffer.historyLinesCount, maxHistory)
            val lines = ArrayList<List<TermRun>>(history + buffer.height)
            // history is stored negative: the oldest kept line is -history
            for (i in -history until 0) lines.add(runs(buffer.getLine(i)))
            for (i in 0 until buffer.height) lines.add(runs(buffer.getLine(i)))
            return TermScreen(
                lines = lines,
                historyLines = history,
                cols = buffer.width,
                rows = buffer.height,
                // jediterm's cursor is 1-based
                cursorX = terminal.cursorX - 1,
                cursorY = terminal.cursorY - 1,
                cursorVisible = cursorVisible,
                title = title,
            )
        } finally {
            buffer.unlock()
        }
    }

    private fun runs(line: TerminalLine): List<TermRun> {
        val raw = line.entries.mapNotNull { e ->
            val text = e.text.toString().replace("\uE000", "").replace('\u0000', ' ')
            if (text.isEmpty()) return@mapNotNull null
            val s = e.style
            val inverse = s.hasOption(TextStyle.Option.INVERSE)
            val fg: Int?
            val bg: Int?
            if (inverse) {
                // Inverse swaps the cell's colors, and the defaults fill in for any it lacks.
                fg = TermColors.argb(s.background) ?: TermColors.INVERSE_FG
                bg = TermColors.argb(s.foreground) ?: TermColors.INVERSE_BG
            } else {
                fg = TermColors.argb(s.foreground)
                bg = TermColors.argb(s.background)
            }
            // hidden text is drawn in the color of the background
            val shown = if (s.hasOption(TextStyle.Option.HIDDEN)) bg ?: TermColors.INVERSE_FG else fg
            TermRun(
                text = text,
                fg = shown,
                bg = bg,
                bold = s.hasOption(TextStyle.Option.BOLD),
                italic = s.hasOption(TextStyle.Option.ITALIC),
                underline = s.hasOption(TextStyle.Option.UNDERLINED),
                dim = s.hasOption(TextStyle.Option.DIM),
            )
        }
        // merge adjacent runs that share a style
        val out = ArrayList<TermRun>()
        for (r in raw) {
            val prev = out.lastOrNull()
            // Runs merge only when every field but the text is equal.
            if (prev != null && prev.copy(text = r.text) == r) {
                out[out.size - 1] = prev.copy(text = prev.text + r.text)
            } else {
                out.add(r)
            }
        }
        return out
    }

    override fun close() {
        // The sentinel is queued behind any pending chunks, so those are still processed before
        // the thread stops.
        queue.put(END)
    }

    companion object {
        const val HISTORY = 2000
        const val SNAPSHOT_HISTORY = 1000
        private val END = Chunk(CharArray(0), answer = false)
    }
}
