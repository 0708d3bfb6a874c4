/*
 * Turns noteAction into a function over notes. The session, machine map state, screen UI and
 * session opener are captured once, and each note yields whatever callback noteAction returns,
 * which may be null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo

private class NoteActionFunction(val session: SessionInfo, val machines: State<Map<String, MachineInfo>>, val ui: ChatScreenUi, val onOpenSession: (sessionId: String?) -> Unit) : (ChatItem.Note) -> (() -> Unit)? {
    override fun invoke(note: ChatItem.Note): (() -> Unit)? {
        return noteAction(
                session, machines, ui, onOpenSession,
            note,
        )
    }
}
