package com.zenmerex.desktop

import com.zenmerex.app.notify.ForegroundChat
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Reports the window being shown or hidden to [ForegroundChat]. */
class ComponentVisibilityListener : ComponentAdapter() {
    /**
     * Shown and hidden make the same call; ForegroundChat is not told which happened.
     */
    override fun componentShown(e: ComponentEvent) = ForegroundChat.visibilityChanged()
    override fun componentHidden(e: ComponentEvent) = ForegroundChat.visibilityChanged()
}
