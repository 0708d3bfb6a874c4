/*
 * Forwards AWT component shown and hidden events to ForegroundChat.visibilityChanged, so a change
 * in either direction triggers the same notification.
 */
package com.zenmerex.desktop

import com.zenmerex.app.notify.ForegroundChat

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

private class ForegroundVisibilityListener : ComponentAdapter() {
    override fun componentShown(event: ComponentEvent) { ForegroundChat.visibilityChanged() }
    override fun componentHidden(event: ComponentEvent) { ForegroundChat.visibilityChanged() }
}
