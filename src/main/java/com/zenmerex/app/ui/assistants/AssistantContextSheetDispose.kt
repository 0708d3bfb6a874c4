/*
 * Cleanup result for a Compose DisposableEffect, carrying the client, the session info and whether
 * that session is held.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

class AssistantContextSheetDispose(
    private val held: Boolean,
    private val client: HappierClient,
    private val info: SessionInfo,
) : DisposableEffectResult {
    // Closes the held session when the effect leaves composition.
    override fun dispose() {
        // With held false, nothing is closed.
        if (held) client.closeSession(info.id)
    }
}
