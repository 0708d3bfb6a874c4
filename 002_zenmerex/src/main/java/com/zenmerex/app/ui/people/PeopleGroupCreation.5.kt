package com.zenmerex.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient

/** The name-and-photo page of the people group creation flow: the header, the scrollable body
 * and, until the group is made, the create action. */
@Composable
private fun GroupNamePage(
    client: HappierClient,
    draft: NewGroupDraft,
    members: GroupCreationMembers,
    heading: String,
    friends: GroupFriends,
    wide: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onCreate: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val me = client.me.collectAsState()
    val machines = client.machines.collectAsState()
    val made = draft.made
    // Preparing a photo counts as work, so picking a photo locks the form and the back arrow just
    // as creating the group does.
    val working = draft.busy || draft.photoPreparing
    val submission = draft.submission
    // A pending submission also locks editing, so its retry sends the same name, photo and privacy
    // it was first sent with.
    val editable = !working && submission == null
    // The callbacks write straight into the draft. The preparing flag it reports feeds `working`
    // above.
    val choice = rememberGroupPhotoChoice(
        draft.photo != null,
        { picked -> draft.photo = picked },
        { draft.photo = null },
        { message -> draft.error = message },
        { preparing -> draft.photoPreparing = preparing },
    )
    // A pending submission shows the photo it was sent with.
    val photo = if (submission == null) draft.photo else submission.photo
    // Re-decoded only when the photo object changes. The thumb is preferred over the full JPEG
    // when present.
    val preview = remember(photo) {
        photo?.let {
            // A decode failure yields null, so the avatar falls back to initials instead of
            // breaking the page.
            runCatching { decodeImageBytes(it.thumb ?: it.jpeg, 200) }.getOrNull()
        }
    }
    // Picked assistants, keyed by their session id.
    val bySession = draft.selection.assistants.values.associateBy { it.assistant.session.id }
    // People not already bound to an assistant.
    val peers = members.people.filterNot { members.bindings.containsKey(it.id) }
    val peerIds = peers.map { it.id }.toSet()

    Column(Modifier.fillMaxSize()) {
        // Passing null for back hides it while work is running, so the flow cannot be left
        // mid-create.
        GroupCreationHeader("Название и фото", heading, if (!working) onBack else null, onClose)
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
        ) {
            groupNameContent(
                made, draft, onCreate, editable, choice, preview, members, onCreated, friends,
                peers, me, bySession, peerIds, client, machines,
            )
        }
        // With a submission pending, the action becomes a retry. Otherwise narrow layouts get the
        // short label plus a check icon.
        val action = if (draft.submission != null) {
            "Повторить создание"
        } else if (wide) {
            "Создать группу"
        } else {
            "Создать"
        }
        // Once the group is made, the bottom action disappears and the body shows a notice
        // instead.
        if (made == null) {
            GroupCreationAction(
                action,
                onCreate,
                !working && PeopleGroups.normalizeTitle(draft.name) != null,
                if (!wide) Icons.Outlined.Check else null,
                wide,
                working,
            )
        }
    }
}

/**
 * Body of the name page: identity card, photo progress row, and the create button or made-notice.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.groupNameContent(
    made: HappierClient.GroupMade?,
    draft: NewGroupDraft,
    onCreate: () -> Unit,
    editable: Boolean,
    photoChoice: PhotoChoice,
    previewPhoto: ImageBitmap?,
    members: GroupCreationMembers,
    onCreated: (String) -> Unit,
    friends: GroupFriends,
    peers: List<People.Person>,
    me: State<People.Person?>,
    bySession: Map<String, OwnPick>,
    peerIds: Set<String>,
    client: HappierClient,
    machines: State<List<HappierClient.Machine>?>,
) {
    item(key = "identity") {
        EditorCard(
            title = "Основные данные",
            subtitle = "Название нужно. Доступ нельзя изменить после создания.",
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    AvatarCircle(
                        bitmap = previewPhoto,
                        initials = PeopleGroups.normalizeTitle(draft.name)?.let { PeopleGroups.initials(it) } ?: "ГР",
                        color = AvatarPalette.colorFor(draft.name),
                        size = 68.dp,
                        modifier = Modifier.clickable(enabled = editable) { photoChoice.choosePhoto() },
                    )
                    // The remove control also shows after a removal, even with no preview, but
                    // only while editable.
                    if (editable && (previewPhoto != null || draft.photoRemoved)) {
                        IconButton(
                            onClick = photoChoice::removeDelayed,
                            modifier = Modifier.align(Alignment.TopEnd).size(24.dp),
                        ) { Icon(Icons.Outlined.Close, contentDescription = "Убрать фото", modifier = Modifier.size(13.dp)) }
                    }
                }
                Spacer(Modifier.width(12.dp))
                OutlinedButton(onClick = photoChoice::choosePhoto, enabled = editable) {
                    Icon(Icons.Outlined.Photo, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    // Reads "change" as soon as preparing starts, before any preview exists.
                    Text(if (previewPhoto != null || draft.photoPreparing) "Сменить фото" else "Выбрать фото")
                }
            }
            OutlinedTextField(
                value = draft.name,
                onValueChange = { value -> draft.name = value },
                label = { Text("Как назвать группу") },
                placeholder = { Text("Например, Марафон") },
                leadingIcon = { Icon(Icons.Outlined.Badge, null) },
                singleLine = true,
                enabled = editable,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Приватная",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f),
                )
                Switch(
                    checked = draft.isPrivate,
                    onCheckedChange = photoChoice::setPrivate,
                    enabled = editable,
                )
            }
        }
    }
    // Shown only while the picked photo is being prepared.
    if (draft.photoPreparing) item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Готовим фото...", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }

    item {
        Spacer(Modifier.height(6.dp))
        if (made == null) {
            // Unlike the bottom action, this button ignores a pending submission, so it stays
            // usable to send it again.
            Button(
                onClick = onCreate,
                enabled = !draft.busy &&
                    !draft.photoPreparing &&
                    PeopleGroups.normalizeTitle(draft.name) != null,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
            ) {
                // The busy label shows only while the draft is busy; photo preparation just
                // disables the button.
                Text(if (draft.busy) "Создаём..." else "Создать группу")
            }
        } else Text(
            "Группа уже создана. Дальше можно писать сообщения и добавлять новых участников в разделе Люди.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}
