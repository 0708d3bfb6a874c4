package com.zenmerex.desktop

import com.zenmerex.app.notify.ForegroundChat

/**
 * While open, reports the chat shown in the floating window as visible, falling back to the
 * previously installed check for other sessions.
 */
class FloatingForegroundChat(
    sessionOnScreen: () -> String?,
    additional: (String) -> Boolean,
) : AutoCloseable {
    constructor(sessionOnScreen: () -> String?) : this(sessionOnScreen, { false })

    /**
     * Captured once, so other sessions still go through the check installed before this one.
     */
    private val previous = ForegroundChat.visibleInAnotherWindow
    private val visible: (String) -> Boolean = { session ->
        (session == sessionOnScreen() || additional(session)) || previous(session)
    }

    init {
        ForegroundChat.visibleInAnotherWindow = visible
        ForegroundChat.visibilityChanged()
    }

    override fun close() {
        // Restores only if the hook is still ours. If a later instance replaced it, that
        // instance's check stays in place.
        if (ForegroundChat.visibleInAnotherWindow === visible) {
            ForegroundChat.visibleInAnotherWindow = previous
        }
        // Listeners are notified either way.
        ForegroundChat.visibilityChanged()
    }
}
