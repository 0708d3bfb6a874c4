/*
 * Shows and edits one group session, read live from `client.sessions`; if the session is absent,
 * nothing is drawn. Rights from `PeopleGroups` decide which controls appear. Every change runs
 * through the local `act`, which sets `busy`, clears the error and records any failure as text.
 * While picking is on, the members picker replaces the sheet entirely, and its result is added
 * with `adding` as a separate busy flag. `working` merges `busy`, photo preparation and `adding`,
 * and every button checks it, so only one action runs at a time.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.launch

/**
 * The group's page: its name and photo (changed by those who manage it), its members with the
 * admin and remove actions their rights allow, adding members, and leaving the group ([onGone]).
 */
@Composable
fun GroupInfoSheet(client: HappierClient, sessionId: String, onGone: () -> Unit, onDismiss: () -> Unit) {
    val sessions by client.sessions.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()
    // When the session is missing from the map, the function returns before any state is
    // remembered or any UI is drawn.
    val session = sessions[sessionId] ?: return
    val myId = me?.id
    val rights = PeopleGroups.rights(session)
    val ownerId = PeopleGroups.ownerId(session.metadata)
    val members = People.members(session.metadata)
    val scope = rememberCoroutineScope()
    // Keyed on `sessionId`, the draft title is seeded once per group. A later rename arriving in
    // `sessions` does not overwrite what is in the field.
    var title by remember(sessionId) { mutableStateOf(People.groupTitle(session, myId, names)) }
    var busy by remember { mutableStateOf(false) }
    var preparing by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    // One action at a time: busy while it runs, its failure shown under the title.
    fun act(block: suspend () -> Unit) {
        // The flags change before the coroutine starts, so the buttons lock on the same press.
        busy = true
        error.value = null
        scope.launch {
            // A failure becomes readable text, with "Не получилось" as the fallback. `busy` is
            // reset after success and failure alike.
            runCatching { block() }.onFailure { error.value = ErrorText.of(it, "Не получилось") }
            busy = false
        }
    }
    // A picked photo and its removal both run through `act`. An error message from the picker goes
    // straight to `error`, and the last callback toggles `preparing`.
    val photo = rememberGroupPhotoChoice(
        PeopleGroups.photo(session.metadata) != null,
        { picked -> act { choosePhoto(client, sessionId, picked) } },
        { act { clearPhoto(client, sessionId) } },
        { message -> error.value = message },
        { on -> preparing = on },
    )
    // Every edit button checks this, so a rename cannot start while members are being added or a
    // photo is being prepared.
    val working = busy || preparing || adding.value

    // The picker takes the place of the sheet rather than sitting over it; dismissing it only
    // turns picking off.
    if (picking) {
        androidx.compose.ui.window.Dialog(onDismissRequest = { picking = false }) {
            MembersPickerPage(
                client, "Добавить в группу", rememberGroupFriends(client), members.map { it.id }.toSet(),
                { picking = false }, adding.value,
                onNext = { people, connecting, joins, bindings, generations ->
                    picking = false
                    adding.value = true
                    scope.launch {
                        runCatching {
                            // On success, `adding` and `info` are handed to
                            // `addGroupMembersAndReport`; only the failure path resets `adding`
                            // here.
                            addGroupMembersAndReport(bindings, client, connecting, joins, sessionId, people, generations, adding, info)
                        }.onFailure { adding.value = false; error.value = ErrorText.of(it, "Не удалось добавить") }
                    }
                },
                groupId = sessionId,
            )
        }
        // This return also skips the leave dialog while picking.
        return
    }
    AdaptiveSheet(onDismissRequest = onDismiss) {
        // The height is capped at 640 dp and the column scrolls, so a long member list stays
        // inside the sheet.
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp).heightIn(max = 640.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AppText("Группа", style = MaterialTheme.typography.titleLarge)
            // An error and an info line can show together, with the error first.
            error.value?.let { Notice(it, isError = true) }
            info.value?.let { Notice(it) }
            // Only managers get the editable name and the photo buttons; others see the draft
            // title as plain text.
            if (rights.manage) {
                OutlinedTextField(
                    value = title, onValueChange = { title = it.replace('\n', ' ').take(128) },
                    label = { Text("Название") }, singleLine = true, enabled = !working, modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Renaming sends the draft as it stands, with no trimming or empty check here.
                    TextButton(onClick = { act { renameGroup(client, sessionId, title) } }, enabled = !working) { AppText("Переименовать") }
                    TextButton(onClick = photo.open, enabled = !working) { AppText("Сменить фото") }
                    TextButton(onClick = photo.remove, enabled = !working) { AppText("Убрать фото") }
                }
            } else {
                AppText(title, style = MaterialTheme.typography.titleMedium)
            }
            PeopleCard("Участники · ${members.size}") {
                members.forEach { m ->
                    val role = when {
                        // Order matters: the owner is shown as owner even when also marked admin,
                        // and an admin assistant shows as admin.
                        m.id == ownerId -> "владелец"
                        m.admin -> "администратор"
                        m.assistant -> "ассистент"
                        else -> "участник"
                    }
                    // The name from the shared names map wins; the member's stored name is the
                    // fallback.
                    PersonLine(People.nameOf(m, names) ?: m.name, m.id, role, 36.dp) {
                        // Per member, `mayPromote` and `mayRemove` weigh the viewer's rights, the
                        // viewer's id and the owner, so a row may show no buttons.
                        if (PeopleGroups.mayPromote(rights, m, myId, ownerId)) {
                            TextButton(onClick = { act { ToggleGroupAdminAction(client, sessionId, m).run() } }, enabled = !working) {
                                AppText(if (m.admin) "Снять админа" else "Сделать админом")
                            }
                        }
                        if (PeopleGroups.mayRemove(rights, m, myId, ownerId)) {
                            TextButton(onClick = { act { RemoveGroupMemberAction(client, sessionId, m).run() } }, enabled = !working) {
                                AppText("Убрать")
                            }
                        }
                    }
                }
            }
            // Anyone may leave, but adding members needs the add right.
            if (rights.add) TextButton(onClick = { picking = true }, enabled = !working) { AppText("Добавить участников") }
            TextButton(onClick = { confirmLeave = true }, enabled = !working) { AppText("Выйти из группы", color = MaterialTheme.colorScheme.error) }
        }
    }
    // The dialog closes before `act` starts, and `onGone` runs only as part of leaving.
    if (confirmLeave) AlertDialog(
        onDismissRequest = { confirmLeave = false },
        confirmButton = { TextButton(onClick = { confirmLeave = false; act { leaveGroupThen(client, sessionId, onGone) } }) { AppText("Выйти") } },
        dismissButton = { TextButton(onClick = { confirmLeave = false }) { AppText("Отмена") } },
        title = { AppText("Выйти из группы?") },
        text = { AppText("Вы больше не увидите новых сообщений этой группы.") },
        destructive = true,
    )
}
