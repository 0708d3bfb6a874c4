/*
 * Polls the key every 40 ms from construction and, on the first poll that finds it up, stops
 * polling and tells done whether it was held for HOLD_MS or longer.
 */
package com.zenmerex.desktop

import com.sun.jna.platform.win32.User32
import javax.swing.Timer

internal class FloatingKeyHold(
    private val key: Int,
    private val done: (Boolean) -> Unit,
) : AutoCloseable {
    private val began = System.currentTimeMillis()
    private val timer = Timer(40) { look() }.also { it.start() }

    // Polls the key; once released, reports whether it was held for at least HOLD_MS.
    private fun look() {
        // A failed key query counts as released, so polling ends instead of running on.
        val down = runCatching {
            (User32.INSTANCE.GetAsyncKeyState(key).toInt() and 0x8000) != 0
        }.getOrDefault(false)
        if (down) return
        close()
        // For example, a release seen 500 ms after construction gives 500 >= 450, so done gets
        // true.
        done(System.currentTimeMillis() - began >= HOLD_MS)
    }

    override fun close() {
        timer.stop()
    }

    companion object {
        const val HOLD_MS = 450L
    }
}
