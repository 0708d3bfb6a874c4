/*
 * Passes the recall on/off flag for a memory key unchanged to the client.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

suspend fun setAssistantMemoryRecall(
    client: HappierClient,
    key: String,
    on: Boolean,
) {
    client.setAssistantMemoryRecall(key, on)
}
