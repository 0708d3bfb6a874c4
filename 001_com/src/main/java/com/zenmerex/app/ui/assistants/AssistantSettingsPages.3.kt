package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.AdaptiveSheet

/**
 * A null or unknown pack gets the no-avatar label.
 */
fun assistantAvatarTitle(pack: String?): String =
    AssistantAvatars.pack(pack)?.title ?: "Без аватара"

@Composable
fun CharacterSheet(
    a: Assistants.Assistant,
    draft: CharacterDraft,
    onDismiss: () -> Unit,
) {
    // Read during composition because a CompositionLocal cannot be read inside the click callback.
    val restart = LocalAssistantRestart.current
    // Dismissing is ignored while a save is in progress.
    val dismiss = remember(draft, onDismiss) {
        { if (!draft.busy) onDismiss() }
    }
    AdaptiveSheet(
        dismiss,
        draft.changed,
    ) {
        Text("Характер", style = MaterialTheme.typography.titleLarge)
        // Falls back to the name when there is no model or command id.
        Text(
            a.model?.commandId() ?: a.name,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        AssistantProfileAvatarPicker(
            selectedId = draft.avatarId,
            label = "Аватар",
            enabled = !draft.busy,
            onSelected = { id ->
                draft.avatarId = id
                draft.changed = !sameOptionalText(id, a.avatarId)
                draft.error = null
            },
        )
        AssistantProfileSoulField(
            value = draft.soulDraft,
            label = "Что важно",
            minRows = 20,
            onValueChange = {
                draft.soulDraft = it
                draft.changed = true
            },
        )
        draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                if (draft.busy || !draft.changed) return@Button
                draft.busy = true
                draft.error = null
                AppRuntime.graph.assistantService.updateCharacter(
                    assistant = a,
                    soulDraft = draft.soulDraft,
                    avatarId = draft.avatarId,
                ).onSuccess { changed ->
                    Assistants.markProfileSaved()
                    // Restarts only an active assistant whose change needs a restart.
                    if (changed.restartRequired && changed.active) restart()
                    // Calls onDismiss directly because busy is still true here, so the guarded
                    // dismiss wrapper would ignore the request.
                    onDismiss()
                }.onFailure { error ->
                    draft.error = error.message ?: "Не удалось сохранить характер"
                    // busy is reset only on failure, so the user can retry; on success the sheet
                    // closes while busy stays set.
                    draft.busy = false
                }
            },
            enabled = draft.changed && !draft.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Сохранить") }
    }
}
