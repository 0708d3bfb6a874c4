package com.zenmerex.app.ui.assistants

/** Callbacks for a long press: start and end of the hold. */
class PresenceHold(
    val onStart: () -> Boolean,
    val onEnd: () -> Unit,
) {
    /**
     * Being const, this value is inlined wherever it is used.
     */
    companion object {
        /** Long-press duration in milliseconds. */
        const val HOLD_MS = 400L
    }
}
