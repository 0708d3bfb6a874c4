/*
 * Handles key-downs for the members picker. query, chosen, joined and joining are shared state
 * holders, so edits made here show up in the UI. count, busy, pickedOwn and picked are plain
 * values fixed when the handler is built.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People

/** Backspace on an empty query removes the last chosen entry; Enter confirms the picked members. */
private class MembersPickerKey(
    private val query: MutableState<String>, private val chosen: MutableState<List<String>>,
    private val count: Int, private val busy: Boolean, private val pickedOwn: List<OwnPick>,
    private val onDone: (List<People.Person>, List<Assistants.Assistant>,
        List<Pair<Assistants.Assistant, TeamProfiles.Profile>>) -> Unit,
    private val picked: List<People.Person>,
    private val joined: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    private val joining: MutableState<List<Assistants.Assistant>>
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        // Backspace removes a chip only while the query is empty, so it still deletes typed text
        // otherwise. For example, chosen [a, b] becomes [a].
        if (e.key == Key.Backspace && query.value.isEmpty() && chosen.value.isNotEmpty()) {
            chosen.value = chosen.value.dropLast(1); return true
        }
        if (e.key == Key.Enter) {
            // The event is consumed whether or not busy is set; busy is only passed on to
            // goMembersPicker.
            goMembersPicker(count, busy, pickedOwn, onDone, picked, joined, joining); return true
        }
        // All other keys, and Backspace while text is present, are left unhandled.
        return false
    }
}
