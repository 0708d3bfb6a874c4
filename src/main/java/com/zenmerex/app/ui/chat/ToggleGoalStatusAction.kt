/*
 * Flips a goal's status between active and paused via setGoal.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionGoal
import com.zenmerex.app.core.sync.HappierClient

class ToggleGoalStatusAction(private val g: SessionGoal) : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(client: HappierClient, id: String) {
        // Any status other than "active" (including "paused") becomes "active".
        val next = if (g.status == "active") "paused" else "active"
        client.setGoal(id, status = next)
    }
}
