/*
 * Sends the chosen emoji as a reaction on a target within session sid, through the sync client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.sync.HappierClient

suspend fun pickReaction(client: HappierClient, sid: String, target: Reactions.Target, emoji: String) {
    client.react(sid, target, emoji)
}
