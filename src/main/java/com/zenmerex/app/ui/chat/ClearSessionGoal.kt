/*
 * Clears the goal of the session with this id through the client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

private suspend fun clearSessionGoal(client: HappierClient, id: String) {
  client.clearGoal(id)
}
