/*
 * Wraps client.clearGoal as a suspend function of client and session id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

class ClearGoalAction : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(client: HappierClient, id: String) { client.clearGoal(id) }
}
