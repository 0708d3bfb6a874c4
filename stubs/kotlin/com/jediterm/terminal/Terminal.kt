// Stand-in for the terminal emulator library (not served by any registry here): the types the
// program's TermEmulator/TermColors use — colours, text style, the character stream, the display
// and output callbacks.
package com.jediterm.terminal

import com.jediterm.core.Color
import com.jediterm.terminal.emulator.mouse.MouseFormat
import com.jediterm.terminal.emulator.mouse.MouseMode
import com.jediterm.terminal.model.TerminalSelection

/** A colour as SGR gives it: an index of the 256-colour palette, or a direct RGB value. */
class TerminalColor private constructor(val colorIndex: Int, private val rgb: Color?) {
    val isIndexed: Boolean get() = rgb == null
    /**
     * An indexed colour gives black here, unlike JediTerm, which throws because such a colour
     * needs a palette.
     */
    fun toColor(): Color = rgb ?: Color(0, 0, 0)

    override fun equals(other: Any?) =
        other is TerminalColor && other.colorIndex == colorIndex &&
            other.rgb?.let { Triple(it.red, it.green, it.blue) } == rgb?.let { Triple(it.red, it.green, it.blue) }

    override fun hashCode() = colorIndex * 31 + (rgb?.let { (it.red shl 16) or (it.green shl 8) or it.blue } ?: -1)

    companion object {
        fun index(i: Int) = TerminalColor(i, null)
        fun rgb(r: Int, g: Int, b: Int) = TerminalColor(-1, Color(r, g, b))
    }
}

class TextStyle(
    val foreground: TerminalColor? = null,
    val background: TerminalColor? = null,
    private val options: Set<Option> = emptySet(),
) {
    /**
     * JediTerm's TextStyle has more options than these, including blinking ones.
     */
    enum class Option { BOLD, ITALIC, DIM, UNDERLINED, INVERSE, HIDDEN }

    fun hasOption(option: Option) = option in options

    fun options(): Set<Option> = options

    override fun equals(other: Any?) =
        other is TextStyle && other.foreground == foreground && other.background == background && other.options == options

    override fun hashCode() = (foreground.hashCode() * 31 + background.hashCode()) * 31 + options.hashCode()
}

enum class CursorShape { BLINK_BLOCK, STEADY_BLOCK, BLINK_UNDERLINE, STEADY_UNDERLINE, BLINK_VERTICAL_BAR, STEADY_VERTICAL_BAR }

enum class RequestOrigin { User, Remote }

/** The characters the emulator reads; [getChar] blocks or throws [EOF] when the stream ends. */
interface TerminalDataStream {
    fun getChar(): Char
    fun pushChar(c: Char)
    fun readNonControlCharacters(maxChars: Int): String

    class EOF : java.io.IOException("end of terminal stream")
}

/** A stream over one array; subclasses refill [myBuf] when it runs out. */
open class ArrayTerminalDataStream(
    protected var myBuf: CharArray,
    protected var myOffset: Int,
    protected var myLength: Int,
) : TerminalDataStream {
    override fun getChar(): Char {
        if (myLength == 0) throw TerminalDataStream.EOF()
        myLength--
        return myBuf[myOffset++]
    }

    override fun pushChar(c: Char) {
        if (myOffset > 0) {
            myBuf[--myOffset] = c
        } else {
            myBuf = charArrayOf(c) + myBuf.copyOfRange(myOffset, myOffset + myLength)
        }
        myLength++
    }

    /** Up to [maxChars] printable characters from what this array still holds. */
    override fun readNonControlCharacters(maxChars: Int): String {
        var n = 0
        while (n < myLength && n < maxChars && !isControl(myBuf[myOffset + n])) n++
        val s = String(myBuf, myOffset, n)
        myOffset += n
        myLength -= n
        return s
    }

    companion object {
        fun isControl(c: Char) = c < ' ' || c == '\u007f'
    }
}

/** What the emulator tells the screen that shows it. */
interface TerminalDisplay {
    fun setCursor(x: Int, y: Int)
    fun setCursorShape(cursorShape: CursorShape?)
    fun beep()
    fun scrollArea(scrollRegionTop: Int, scrollRegionSize: Int, dy: Int)
    fun setCursorVisible(isCursorVisible: Boolean)
    fun useAlternateScreenBuffer(useAlternateScreenBuffer: Boolean)
    fun getWindowTitle(): String
    fun setWindowTitle(windowTitle: String)
    fun getSelection(): TerminalSelection?
    fun terminalMouseModeSet(mouseMode: MouseMode)
    fun setMouseFormat(mouseFormat: MouseFormat)
    fun ambiguousCharsAreDoubleWidth(): Boolean
    fun setBracketedPasteMode(bracketedPasteModeEnabled: Boolean)
}

/** Where the terminal's answers (cursor reports, device attributes) go. */
interface TerminalOutputStream {
    fun sendBytes(response: ByteArray, userInput: Boolean)
    fun sendString(string: String, userInput: Boolean)
}
