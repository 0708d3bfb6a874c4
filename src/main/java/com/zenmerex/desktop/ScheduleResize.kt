/*
 * Defers a resize to the Swing event thread and skips it for disposed windows or an unchanged
 * scale.
 */
package com.zenmerex.desktop

import javax.swing.SwingUtilities

private fun scheduleResize(window: FloatingAssistantWindow, size: Float) {
    // Both checks run when the task executes, so a window disposed after scheduling is not
    // resized.
    SwingUtilities.invokeLater { if (!window.disposed && window.laidScale != size) window.resized(size) }
}
