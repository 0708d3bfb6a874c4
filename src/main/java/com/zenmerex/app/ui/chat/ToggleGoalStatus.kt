/*
 * Flips a session goal's status between active and paused through the client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionGoal
import com.zenmerex.app.core.sync.HappierClient

private suspend fun toggleGoalStatus(goal: SessionGoal, client: HappierClient, id: String) {
  // Any status other than "active", for example "paused", becomes "active".
  val next = if (goal.status == "active") "paused" else "active"
  client.setGoal(id, status = next)
}
