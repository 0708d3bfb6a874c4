package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Switches the model of an already-running session; without a model, "default" is sent.
 * Failures are ignored.
 */
private suspend fun setSessionModel(client: HappierClient, info: SessionInfo, model: String?) {
    // Catching Throwable also catches coroutine cancellation thrown from setModel.
    try {
        client.setModel(info.id, model ?: "default")
    } catch (_: Throwable) {
        /* ignored */
    }
}
