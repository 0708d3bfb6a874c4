package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Notice

// Lazy-list items of the group naming page: the created-group result, the error
// notice, and the members section with its picker card, assistant rows and friend lines.

@Composable
private fun madeItem(
    members: GroupCreationMembers,
    made: HappierClient.GroupMade,
    onCreated: (String) -> Unit,
    scope: LazyItemScope,
) {
    with(scope) {
        // Ids missing from members.people fall back to a generic member label, so an unknown id
        // still gets a line.
        val names = members.people.associate { it.id to it.name }
        // Each entry left out of the group becomes one line, and a photo error, when present, is
        // added last.
        val problems = made.left.map { (id, reason) ->
            "${names[id] ?: "Участник"} — $reason"
        } + listOfNotNull(made.photoError)
        // With no problems only the success line is shown; otherwise a header line comes before
        // the problem lines.
        val lines = if (problems.isEmpty()) listOf("Группа создана.")
        else listOf("Группа создана, но не всё получилось:") + problems
        // Pending lines are appended even when nothing failed, so a success notice can still list
        // members still to be added.
        val pendingLines = made.pending.values.map {
            "$it будет добавлен, когда компьютер появится в сети и подтвердит поддержку настроек истории."
        }
        val text = (lines + pendingLines).joinToString("\n")
        Notice(
            text = text,
            actionLabel = "Открыть группу",
            onAction = remember(onCreated, made) {
                {
                    onCreated(made.sessionId)
                }
            },
        )
    }
}

@Composable
private fun errorItem(
    message: String,
    scope: LazyItemScope,
) {
    with(scope) {
    Notice(message, isError = true)
    }
}

@Composable
private fun pickerContent(
    members: GroupCreationMembers,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    draft: NewGroupDraft,
    peerIds: Set<String>,
    editable: Boolean,
    client: HappierClient,
    machines: State<SessionBrowserState<HappierClient.Machine>>,
    scope: ColumnScope,
) {
    with(scope) {
    val profile = me.value
    // Before the profile loads, the creator row gets an empty person id.
    PersonLine(name = "Вы", personId = profile?.id.orEmpty(), subtitle = "создатель", size = 40.dp, trailing = {})
    members.assistants.forEach { assistant ->
        bySession[assistant.session.id]?.let { pick ->
            assistantRow(draft, peerIds, editable, client, peers, machines, pick)
        }
    }
    peers.forEach { person ->
        GroupCreationRowDivider()
        PersonLine(name = person.name, personId = person.id, subtitle = friendLine(person), size = 40.dp)
    }
    }
}

@Composable
private fun pickerBody(
    members: GroupCreationMembers,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    draft: NewGroupDraft,
    peerIds: Set<String>,
    editable: Boolean,
    client: HappierClient,
    machines: State<SessionBrowserState<HappierClient.Machine>>,
) {
    // The count adds one for the creator's own row, so 2 people and 1 connecting member show "·
    // 4".
    val title = "Участники · ${members.people.size + members.connecting.size + 1}"

PickerCard(title = title, creation = true) {
        pickerContent(members, peers, me, bySession, draft, peerIds, editable, client, machines, this)
}
}

@Composable
private fun membersItem(
    friends: GroupFriends,
    members: GroupCreationMembers,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    draft: NewGroupDraft,
    peerIds: Set<String>,
    editable: Boolean,
    client: HappierClient,
    machines: State<SessionBrowserState<HappierClient.Machine>>,
    scope: LazyItemScope,
) {
    with(scope) {
    // Avatars for every person row in the card are read from friends.faces.
    CompositionLocalProvider(LocalPersonAvatars provides friends.faces) {
        pickerBody(
            members, peers, me, bySession, draft, peerIds, editable, client, machines,
        )
    }
    }
}


private fun LazyListScope.groupNameItems(
    made: HappierClient.GroupMade?,
    draft: NewGroupDraft,
    onCreate: () -> Unit,
    editable: Boolean,
    choice: PhotoChoice,
    preview: ImageBitmap?,
    members: GroupCreationMembers,
    onCreated: (String) -> Unit,
    friends: GroupFriends,
    peers: List<People.Person>,
    me: State<People.Profile?>,
    bySession: Map<String, OwnPick>,
    peerIds: Set<String>,
    client: HappierClient,
    machines: State<SessionBrowserState<HappierClient.Machine>>,
) {
    // Keys must stay distinct; the result and error items appear only when present.
    item(key = "name") { nameItem(draft, onCreate, editable, choice, preview) }
    if (made != null) {
        item(key = "made") { madeItem(members, made, onCreated, this) }
    }
    draft.error?.let { message -> item(key = "error") { errorItem(message, this) } }
    item(key = "members") {
        membersItem(
            friends,
            members,
            peers,
            me,
            bySession,
            draft,
            peerIds,
            editable,
            client,
            machines,
            this,
        )
    }
}

@Composable
private fun assistantEditIcon(onEdit: (() -> Unit)?) {
    if (onEdit != null) {
        // The arrow is drawn only when the row can be edited.
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
