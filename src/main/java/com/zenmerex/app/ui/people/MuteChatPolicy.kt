/*
 * Turns one chat's mute choice into a transform of the account settings JSON, used by
 * ChatMuteUpdateAction.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.notify.NotifyPolicy
import kotlinx.serialization.json.JsonObject

class MuteChatPolicy(
    private val session: SessionInfo,
    private val muted: Boolean,
) : (JsonObject) -> JsonObject {
    /**
     * Reads the notification policy from the settings, changes only this session's chat entry and
     * writes the policy back.
     */
    override fun invoke(st: JsonObject): JsonObject {
        // Toggles the chat: an already muted chat loses its override.
        val policy = NotifyPolicy.of(st).withChat(session.id, if (muted) null else NotifyPolicy.Chat.Mute)
        return NotifyPolicy.into(st, policy)
    }
}
