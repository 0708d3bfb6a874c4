package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Builds the forget plan for the asked scope of the current session. */
suspend fun loadForgetPlan(session: SessionInfo?, sessionId: State<String>, client: HappierClient, ask: ChatForget.Ask): ForgetMemory.Plan =
    forgetLists(session, sessionId, client, ask)
