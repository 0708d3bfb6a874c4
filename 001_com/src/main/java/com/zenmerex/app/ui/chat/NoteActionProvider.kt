/*
 * Maps each note to an optional action through noteAction. It uses the session, the machines
 * state, ui and onOpenSession captured at construction, and returns noteAction's result, null
 * included, unchanged.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo

private class NoteActionProvider(
    private val session: SessionInfo,
    private val machines: State<Map<String, MachineInfo>>,
    private val ui: ChatScreenUi,
    private val onOpenSession: (String) -> Unit,
) : (ChatItem.Note) -> (() -> Unit)? {
    override fun invoke(note: ChatItem.Note): (() -> Unit)? =
        noteAction(session, machines, ui, onOpenSession, note)
}
