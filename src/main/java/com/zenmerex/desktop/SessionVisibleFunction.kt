/*
 * Exposes ForegroundChat's session-visibility check as a function value taking a session id.
 */
package com.zenmerex.desktop

import com.zenmerex.app.notify.ForegroundChat

internal class SessionVisibleFunction(
    private val foreground: ForegroundChat,
) : (String) -> Boolean {
    override fun invoke(sessionId: String): Boolean = foreground.isSessionVisible(sessionId)
}
