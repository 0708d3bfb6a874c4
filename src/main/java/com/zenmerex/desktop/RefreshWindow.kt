/*
 * Asks the given floating assistant window to refresh its contents.
 */
package com.zenmerex.desktop

private fun refreshWindow(window: FloatingAssistantWindow) {
    window.refresh()
}
