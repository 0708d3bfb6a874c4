/*
 * Forwards the wanted answer mode for one assistant key to the client; nothing is returned or
 * caught here.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun applyAnswerMode(
    client: HappierClient,
    assistantKey: String,
    want: Assistants.AnswerMode,
) {
    client.setAssistantAnswerMode(assistantKey, want)
}
