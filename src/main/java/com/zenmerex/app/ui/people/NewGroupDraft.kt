/*
 * Holds a group in progress as observable fields, so Composables reading them recompose on each
 * change. edit returns the assistant pager to its summary page and starts a fresh editor over the
 * chosen people.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf

import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.GroupAssistantPage
import com.zenmerex.app.ui.assistants.TeamPeer

import java.util.UUID

/** State of a group being created, kept in Compose snapshot state outside the Composable. */
internal class NewGroupDraft {
    val selection = GroupMemberSelection(emptyList())
    val profiles = mutableStateMapOf<String, TeamProfiles.Profile>()
    val b3Page = mutableStateOf(GroupAssistantPage.Summary)
    /**
     * Generated once when the draft is built and fixed for its lifetime, unlike the other fields.
     */
    val uuid: String = UUID.randomUUID().toString()

    var members by mutableStateOf<GroupCreationMembers?>(null)
    var editor by mutableStateOf<GroupCreationEditor?>(null)
    var name by mutableStateOf("")
    var isPrivate by mutableStateOf(false)
    var photo by mutableStateOf<HappierClient.GroupPhoto?>(null)
    var photoPreparing by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var submission by mutableStateOf<GroupCreationSubmission?>(null)
    var made by mutableStateOf<HappierClient.GroupMade?>(null)

    fun edit(own: OwnPick, people: List<People.Person>, willWait: Boolean) {
        b3Page.value = GroupAssistantPage.Summary
        // Replaces any earlier editor; each person keeps only id and name as a TeamPeer, in list
        // order, so an empty list gives an editor with no peers.
        editor = GroupCreationEditor(own, people.map { TeamPeer(it.id, it.name) }, willWait)
    }
}
