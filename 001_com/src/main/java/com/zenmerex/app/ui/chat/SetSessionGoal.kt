/*
 * Sends a session's new objective and token budget to the client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionGoal
import com.zenmerex.app.core.sync.HappierClient

private suspend fun setSessionGoal(client: HappierClient, id: String, budget: Long?, current: SessionGoal?, objective: String) {
    // The status stays null when there is no current goal and is "active" otherwise; a null budget
    // sets clearTokenBudget, so the stored budget is removed.
    client.setGoal(id, objective, status = if (current == null) null else "active", tokenBudget = budget, clearTokenBudget = budget == null)
}
