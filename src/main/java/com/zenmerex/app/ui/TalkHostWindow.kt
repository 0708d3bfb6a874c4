package com.zenmerex.app.ui

/**
 * The talk surface's way to lift its window above everything.
 */
fun interface TalkHostWindow {
    /**
     * Brings the hosting window in front of all other windows.
     */
    fun raise()
}
