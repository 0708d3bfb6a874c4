/*
 * Two Compose sheets edit assistant folders, which are stored in the account settings JSON. Each
 * save hands `client.updateAccountSettings` a function that turns the settings `JsonObject` into a
 * new one, built with the `AssistantGroups` helpers. A success closes the sheet. A failure shows
 * the error text and enables the controls again. `GroupEditSheet` creates, renames or deletes a
 * folder. `AssignGroupSheet` reads the live settings, marks the assistant's current folder, and
 * moves the assistant to a folder, to none, or to a folder it creates in the same update.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantGroups
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.UUID

/**
 * Builds the id from "g-" and the first 8 characters of a random UUID string. Those are hex
 * digits, so an id looks like "g-3f2a9c1e" and is always 10 characters long. Existing ids are not
 * checked for a collision.
 */
fun newGroupId(): String = "g-" + UUID.randomUUID().toString().take(8)

@Composable
fun GroupEditSheet(client: HappierClient, edit: GroupEdit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The state is keyed on `edit`, so a different `GroupEdit` resets the field. A `Rename` starts
    // with its current name, and `New` or `Delete` starts empty.
    var name by remember(edit) { mutableStateOf((edit as? GroupEdit.Rename)?.name ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // `busy` is set and `error` cleared before launching, so every button disables at once. `busy`
    // is reset only on failure, which allows a retry; on success the sheet closes anyway.
    fun run(change: (JsonObject) -> JsonObject) {
        busy = true; error = null
        scope.launch {
            runCatching { client.updateAccountSettings(change) }
                .onSuccess { onDismiss() }
                .onFailure { error = "Не сохранилось: ${ErrorText.of(it)}"; busy = false }
        }
    }
    // While a save is running, a tap outside or a back gesture is ignored, so the sheet cannot
    // close before the result arrives.
    AdaptiveSheet(onDismiss = { if (!busy) onDismiss() }, scroll = false) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (edit is GroupEdit.Delete) {
                AppText("Удалить папку «${edit.name}»?", style = MaterialTheme.typography.titleLarge)
                AppText(
                    "Ассистенты из неё останутся во вкладках «Все» и своих компьютеров." +
                        " Сами ассистенты и их чаты не удаляются.", style = MaterialTheme.typography.bodyMedium,
                )
                error?.let { Notice(it, isError = true) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDismiss, enabled = !busy) { AppText("Отмена") }
                    Spacer(Modifier.weight(1f))
                    // The delete passes only the folder id to `withoutGroup`; the dialog's text
                    // says assistants and their chats stay.
                    Button(onClick = { run { AssistantGroups.withoutGroup(it, edit.id) } }, enabled = !busy) { AppText("Удалить") }
                }
            } else {
                AppText(if (edit is GroupEdit.New) "Новая папка" else "Переименовать папку", style = MaterialTheme.typography.titleLarge)
                // Input is cut to 40 characters, so pasting 50 characters keeps the first 40.
                AppTextField(name, { name = it.take(40) }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Название") })
                error?.let { Notice(it, isError = true) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDismiss, enabled = !busy) { AppText("Отмена") }
                    Spacer(Modifier.weight(1f))
                    Button(
                        onClick = {
                            run {
                                // A rename keeps the existing id. A new folder gets its id from
                                // `newGroupId` inside the transform, at the moment of saving.
                                if (edit is GroupEdit.Rename) AssistantGroups.withGroupRenamed(it, edit.id, name)
                                else AssistantGroups.withGroup(it, newGroupId(), name)
                            }
                        },
                        enabled = name.isNotBlank() && !busy,
                    ) { AppText(if (edit is GroupEdit.New) "Создать" else "Сохранить") }
                }
            }
        }
    }
}

/** «В папку…» — раскладка ассистента по папкам и создание новой папки на лету. */
@Composable
fun AssignGroupSheet(client: HappierClient, a: Assistants.Assistant, onDismiss: () -> Unit) {
    // The settings are collected as state, so the folder list and the check mark recompose
    // whenever the account settings change.
    val settings by client.accountSettings.collectAsState()
    val scope = rememberCoroutineScope()
    // When `key` is null, `current` is null, so "Без папки" shows as checked and `assign` returns
    // without saving anything.
    val key = Assistants.avatarKey(a.session)
    val groups = AssistantGroups.groups(settings)
    val current = key?.let { AssistantGroups.groupOf(settings, it) }
    var newName by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null `makeName` creates a folder and assigns the assistant to it, and `groupId` is
    // then ignored. Otherwise the assistant goes to `groupId`, where null means no folder.
    fun assign(groupId: String?, makeName: String? = null) {
        if (key == null) return
        busy = true; error = null
        scope.launch {
            runCatching {
                client.updateAccountSettings { s ->
                    if (makeName != null) {
                        val id = newGroupId()
                        // `withGroup` runs first, so the assignment points at a folder that
                        // already exists in the same settings object.
                        AssistantGroups.withAssigned(AssistantGroups.withGroup(s, id, makeName), key, id)
                    } else AssistantGroups.withAssigned(s, key, groupId)
                }
            }.onSuccess { onDismiss() }.onFailure { error = "Не сохранилось: ${ErrorText.of(it)}"; busy = false }
        }
    }
    AdaptiveSheet(onDismiss = { if (!busy) onDismiss() }, scroll = false) {
        AppText(
            "В папку · ${a.name}",
            Modifier.padding(horizontal = 24.dp),
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
        )
        // `weight(1f)` gives the scrolling column the sheet height left below the title.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Group {
                groups.forEach { g ->
                    ActionRow(
                        label = g.name,
                        icon = if (g.id == current) Icons.Outlined.Check else null,
                        enabled = !busy,
                        onClick = { assign(g.id) },
                    )
                    // A divider follows every folder, including the last, which separates the
                    // folders from the "Без папки" row.
                    RowDivider(inset = true)
                }
                ActionRow(
                    label = "Без папки",
                    icon = if (current == null) Icons.Outlined.Check else null,
                    enabled = !busy,
                    onClick = { assign(null) },
                )
            }
            Group(header = "Папка появится вкладкой над списком, рядом с компьютерами.") {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppTextField(newName, { newName = it.take(40) }, Modifier.fillMaxWidth(),
                        singleLine = true, label = { AppText("Новая папка") })
                    // The new folder's name is passed as typed. The button stays disabled for
                    // whitespace-only input such as "   ".
                    Button(
                        onClick = { assign(null, newName) },
                        enabled = newName.isNotBlank() && !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { AppText("Создать и добавить") }
                }
            }
            // The error appears at the end of the scrolling content, below the new-folder form.
            error?.let { Notice(it, isError = true) }
        }
    }
}
