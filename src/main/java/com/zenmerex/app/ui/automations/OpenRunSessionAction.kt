/*
 * No-argument callback that calls onOpen with the session id fixed at construction.
 */
package com.zenmerex.app.ui.automations

internal class OpenRunSessionAction(
    private val onOpen: (String) -> Unit,
    private val sid: String,
) : () -> Unit {
    override fun invoke() {
        onOpen(sid)
    }
}
