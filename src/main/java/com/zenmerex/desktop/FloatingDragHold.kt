/*
 * Keeps a drag alive when its mouse-up may be lost: it polls the primary button on a timer and
 * calls move on each tick. When the button is up or the limit passes, it calls finish once.
 */
package com.zenmerex.desktop

import javax.swing.Timer

/** Watchdog for a window drag whose mouse-up can be lost. */
class FloatingDragHold(
    private val buttonDown: () -> Boolean = FloatingAssistantWindows::primaryButtonDown,
    private val clock: () -> Long = System::currentTimeMillis,
    private val every: (Int, () -> Unit) -> AutoCloseable = { ms, tick ->
        val timer = Timer(ms) { tick() }
        timer.start()
        AutoCloseable { timer.stop() }
    },
) {
    private var ticker: AutoCloseable? = null

    val following: Boolean get() = ticker != null

    // Drops any earlier poll first. If the button is already up, finish runs at once and no timer
    // starts.
    fun released(move: () -> Unit, finish: () -> Unit) {
        cancel()
        if (!buttonDown()) return finish()
        val since = clock()
        ticker = every(TICK_MS) {
            // After cancel clears ticker, any tick that is still queued does nothing.
            if (ticker != null) when {
                !buttonDown() || clock() - since >= LIMIT_MS -> {
                    cancel()
                    finish()
                }
                else -> move()
            }
        }
    }

    fun cancel() {
        ticker?.close()
        ticker = null
    }

    companion object {
        const val TICK_MS = 8
        const val LIMIT_MS = 15_000L
    }
}
