/*
 * Function object that maps a note to the Note returned by noteShown. The session id, the sessions
 * map and the account settings are all held as State, so building it reads none of them.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

import kotlinx.serialization.json.JsonObject

private class NoteShownAction(
    private val sessionId: State<String>,
    private val sessions: State<Map<String, SessionInfo>>,
    private val accountSettings: State<JsonObject?>,
) : (ChatItem.Note) -> ChatItem.Note {
    override fun invoke(note: ChatItem.Note): ChatItem.Note =
        noteShown(sessionId, sessions, accountSettings, note)
}
