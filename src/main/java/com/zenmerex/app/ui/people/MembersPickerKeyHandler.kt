/*
 * Turns hardware key presses in the members picker into picker actions, for use as a Compose
 * key-event callback that returns true when it consumes the event. Each instance is built from a
 * snapshot of the picker: the query, chosen ids, working flag and canProceed are fixed at
 * construction. It passes its MutableState holders, client and scope to membersPickerToggleId or
 * membersPickerGo.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/**
 * Hardware keys of the members picker, handled on key-down only: Enter proceeds;
 * Backspace on an empty query un-picks the last chosen id.
 */
internal class MembersPickerKeyHandler(
    private val query: String,
    private val chosen: List<String>,
    private val working: Boolean,
    private val selection: GroupMemberSelection,
    private val ownById: Map<String, OwnPick>,
    private val creation: NewGroupDraft,
    private val prepareError: MutableState<String?>,
    private val canProceed: Boolean,
    private val pickedOwn: List<OwnPick>,
    private val onDone: (List<People.Person>, List<Assistants.Assistant>, List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, Map<String, String>, Map<String, Int>) -> Unit,
    private val picked: List<People.Person>,
    private val groupId: String,
    private val scope: CoroutineScope,
    private val joining: MutableState<List<Assistants.Assistant>>,
    private val machines: State<Map<String, MachineInfo>>,
    private val confirmedGenerations: MutableState<Map<String, Int>>,
    private val joined: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    private val preparing: MutableState<Boolean>,
    private val client: HappierClient,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up and other event types return false, so they pass on to other handlers and one
        // press never acts twice.
        if (e.type != KeyEventType.KeyDown) return false
        return when {
            // With text in the query, Backspace falls to the else branch and returns false, so the
            // text field can delete a character. With an empty query and chosen ids ["a", "b"],
            // "b" is the id toggled, and .let { true } marks the event consumed.
            e.key == Key.Backspace && query.isEmpty() && chosen.isNotEmpty() ->
                membersPickerToggleId(
                    working = working, selection = selection, ownById = ownById,
                    creation = creation, prepareError = prepareError, id = chosen.last(),
                ).let { true }
            e.key == Key.Enter -> {
                membersPickerGo(
                    canProceed = canProceed, working = working, creation = creation,
                    pickedOwn = pickedOwn, onDone = onDone, picked = picked,
                    groupId = groupId, scope = scope, joining = joining,
                    machines = machines, confirmedGenerations = confirmedGenerations,
                    prepareError = prepareError, joined = joined, preparing = preparing,
                    client = client,
                )
                // Enter is reported as consumed whether or not membersPickerGo goes ahead.
                true
            }
            else -> false
        }
    }
}
