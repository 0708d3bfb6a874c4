package com.zenmerex.desktop

import com.zenmerex.app.notify.ForegroundChat

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.atomic.AtomicLong

/**
 * Records when the main window was last activated in [mainActiveAt] and reports focus,
 * iconification and window state changes to [ForegroundChat].
 */
internal class ForegroundWindowListener(
    private val mainActiveAt: AtomicLong,
) : WindowAdapter() {
    /**
     * Only activation stamps the time; deactivation leaves it, so mainActiveAt keeps when focus
     * was last gained.
     */
    override fun windowActivated(event: WindowEvent) {
        mainActiveAt.set(System.currentTimeMillis())
        ForegroundChat.visibilityChanged()
    }

    override fun windowDeactivated(event: WindowEvent) {
        ForegroundChat.visibilityChanged()
    }

    override fun windowIconified(event: WindowEvent) {
        ForegroundChat.visibilityChanged()
    }

    override fun windowDeiconified(event: WindowEvent) {
        ForegroundChat.visibilityChanged()
    }

    /**
     * Called only if this object is also added as a window state listener.
     */
    override fun windowStateChanged(event: WindowEvent) {
        ForegroundChat.visibilityChanged()
    }
}
