package com.zenmerex.desktop

import com.zenmerex.app.notify.ForegroundChat

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Reports the main window being shown or hidden to [ForegroundChat]. */
internal class ForegroundShownListener : ComponentAdapter() {
    /**
     * Shown and hidden make the same call and pass no state, so the event is only a trigger.
     */
    override fun componentShown(event: ComponentEvent) {
        ForegroundChat.visibilityChanged()
    }

    override fun componentHidden(event: ComponentEvent) {
        ForegroundChat.visibilityChanged()
    }
}
