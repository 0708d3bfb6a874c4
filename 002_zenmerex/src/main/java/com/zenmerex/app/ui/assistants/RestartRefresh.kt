package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.refreshAssistantContext
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Restart refresh — a re-brief of the live session (see
 * [refreshAssistantContext]), not a fresh one.
 */
internal suspend fun restartRefresh(
    client: HappierClient,
    m: String,
    session: SessionInfo,
    before: ContextRefresh.Asked,
    freshAsked: MutableState<ContextRefresh.Asked?>,
    said: MutableState<String>,
    asking: MutableState<Boolean>,
) {
    when (
        val answer = refreshAssistantContext(client, m, session.id)
    ) {
        // A queued refresh writes nothing to said; only the snapshot taken before it is kept.
        ContextRefresh.Answer.Queued -> {
            // Remember what was asked before the refresh.
            freshAsked.value = before
        }
        is ContextRefresh.Answer.Failed -> {
            said.value = "Не получилось: " + answer.text
        }
    }
    // Cleared on either answer, and only after the outcome is stored.
    asking.value = false
}
