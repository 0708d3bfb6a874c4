// Stand-in for the terminal emulator library (not served by any registry here): a screen size in cells.
package com.jediterm.core.util

data class TermSize(val columns: Int, val rows: Int)
