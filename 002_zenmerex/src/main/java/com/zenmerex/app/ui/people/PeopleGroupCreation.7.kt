package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** One own assistant as a row; tapping it opens its editor when [editable]. */
@Composable
private fun assistantRow(
    draft: NewGroupDraft,
    peerIds: Set<String>,
    editable: Boolean,
    client: HappierClient,
    peers: List<People.Person>,
    machines: State<Map<String, MachineInfo>>,
    own: OwnPick,
) {
    val a = own.assistant
    // With no stored profile, init is null and the row shows the default subtitle instead of a
    // summary.
    val init = draft.profiles[a.session.id]
        ?.let { profile -> profile.forChosenFriends(peerIds) }
    // Offline = the assistant has a bot but its machine is not known to be active.
    val onEdit: (() -> Unit)? = if (editable) {
        // Reading machines.value inside the lambda picks up the latest state on each tap, so a
        // machine status change needs no new lambda.
        remember(own, client, a, draft, peers, machines) {
            {
                // When the pick carries no bot, it is looked up from the account settings current
                // at tap time.
                val bot = own.bot ?: OwnAssistants.botOf(client.accountSettings.value, a)
                // A machine missing from the map counts as not active, so a bot on an unknown
                // machine is treated as offline. Without a bot the assistant is never offline.
                val offline = bot != null &&
                    machines.value[a.session.machineId]?.active != true
                draft.edit(own, peers, offline)
            }
        }
    } else null
    GroupCreationRowDivider()
    PersonLine(
        own.name, own.id,
        init?.let { it.groupCreationSummary() } ?: "ваш ассистент",
        40.dp, MaterialTheme.colorScheme.primary,
        onEdit,
        maxLines = 2,
    ) {
        assistantRowContent(onEdit = onEdit)
    }
}

private fun profileOf(me: State<People.Profile>): People.Profile =
    me.value

private fun machinesOf(machines: State<Map<String, MachineInfo>>):
    Map<String, MachineInfo> = machines.value

/** Store one assistant's profile and close the editor. */
private fun assignProfile(
    draft: NewGroupDraft, own: OwnPick,
    profile: TeamProfiles.Profile,
) {
    // Profiles are keyed by session id, so assigning again for the same assistant replaces the
    // earlier profile.
    draft.profiles[own.assistant.session.id] = profile
    draft.editor = null
}

/** A full-size column: the header (only when [summary]) above [content]. */
@Composable
private fun newGroupPageLayout(
    own: OwnPick,
    draft: NewGroupDraft,
    onCreated: (String) -> Unit, onBack: () -> Unit, closeWindow: () -> Unit,
    confirmClose: MutableState<Boolean>,
    summary: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        if (summary) {
            GroupCreationHeader(
                title = own.name,
                subtitle = "Настройки в этой группе",
                onBack = remember(draft, onCreated, onBack) {
                    { newGroupPageBack(draft, onBack, onCreated, confirmClose) }
                },
                onClose = closeWindow,
            )
        }
        content()
    }
}

/** Creates the group from the given members. */
private fun createGroupAction(
    members: GroupCreationMembers,
    draft: NewGroupDraft,
    scope: CoroutineScope,
    client: HappierClient,
    onCreated: (String) -> Unit,
    assistantsOnly: Boolean,
): () -> Unit =
    { newGroupPageCreate(draft, scope, client, onCreated, assistantsOnly, members) }

/** Store the loaded members in the draft, keeping only the assistants of the profiles. */
private fun applyMembers(
    draft: NewGroupDraft,
    people: List<People.Person>,
    connecting: List<People.Person>,
    profiles: List<Pair<Assistants.Assistant, *>>,
    bindings: Map<String, String>,
    ignored: Map<*, *>,
) {
    // Replaces any previous members. The second element of each pair and the ignored map are
    // dropped.
    draft.members = GroupCreationMembers(
        people,
        connecting,
        profiles.map { it.first },
        bindings,
    )
}
