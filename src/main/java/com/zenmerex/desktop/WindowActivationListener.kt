package com.zenmerex.desktop

import com.zenmerex.app.notify.ForegroundChat
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Reports the chat window's activation, deactivation and (de)iconification to
 * [ForegroundChat]; activation also stamps the model's [ChatWindowModel.activeAt].
 */
class WindowActivationListener(private val model: ChatWindowModel) : WindowAdapter() {
    override fun windowActivated(e: WindowEvent) {
        // The time is stamped before the report, so activeAt already holds this activation when
        // visibilityChanged runs.
        model.activeAt = System.currentTimeMillis()
        ForegroundChat.visibilityChanged()
    }

    /**
     * Losing focus or minimising only reports; activeAt changes on activation alone.
     */
    override fun windowDeactivated(e: WindowEvent) = ForegroundChat.visibilityChanged()
    override fun windowIconified(e: WindowEvent) = ForegroundChat.visibilityChanged()
    override fun windowDeiconified(e: WindowEvent) = ForegroundChat.visibilityChanged()
}
