/*
 * Wraps noteShown as a function from a note to a nullable note. It captures the session id,
 * session map and account settings as State holders rather than as their values.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

import kotlinx.serialization.json.JsonObject

private class NoteShownFunction(
    val sessionId: State<String?>,
    val sessions: State<Map<String, SessionInfo>>,
    val accountSettings: State<JsonObject?>,
) : (ChatItem.Note) -> ChatItem.Note? {
    override fun invoke(note: ChatItem.Note): ChatItem.Note? {
        return noteShown(
            sessionId, sessions, accountSettings,
            note,
        )
    }
}
