package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowActionButton

/** Что видит ассистент: его темы, ваши области и чувствительное. */
@Composable
fun AssistantAreasSheet(
    client: HappierClient,
    block: MemoryBlocks.Block?,
    key: String,
    name: String,
    onDismiss: () -> Unit,
    onChanged: (MemoryBlocks.Block) -> Unit,
) {
    // The draft resets whenever a different block is passed in. A null block starts from an empty
    // Block().
    var b by remember(block) { mutableStateOf(block ?: MemoryBlocks.Block()) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // This starts empty, and the same list is shared by all three groups and the editor.
    val open = remember { mutableStateListOf<Assistants.Assistant>() }
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<AreaEdit?>(null) }

    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Что видит $name", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
            AppText("из «${b.title}»", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 4.dp))
            error?.let { Notice(it, error = true) }

            Group("Темы") {
                assistantThemesGroup(b, open, onChanged, scope, client, key, busy, error = error)
            }

            Group(
                "Ваши области",
                "Воспоминание из открытой вашей области видно, даже если его тема закрыта, — кроме чувствительного.",
            ) {
                assistantAreasGroup(b, open, onChanged, scope, client, key, busy, error = error, editing = editing)
            }

            Group("Чувствительное", "Закрыто, пока вы не откроете.") {
                sensitiveGroup(b, open, onChanged, scope, client, key, busy, error = error)
            }
        }
    }

    // The editor opens on top of the sheet only while editing is non-null.
    editing?.let { edit ->
        AreaEditor(
            edit = edit,
            assistants = open,
            onDone = { _, saved ->
                editing = null
                saved?.let { fresh ->
                    b = fresh
                    // The local copy is updated first so the sheet shows the saved block at once.
                    // If the parent then passes a new block, remember(block) replaces this copy
                    // with it.
                    onChanged(fresh)
                }
            },
        )
    }
}

/** Редактор одной области: название (до 40 символов) и её состав. */
@Composable
private fun AreaEditor(
    edit: AreaEdit,
    assistants: List<Assistants.Assistant>,
    onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
) {
    // This is seeded once from edit. A later change to edit does not reset the draft.
    var name by remember { mutableStateOf(edit.name) }
    var parts by remember { mutableStateOf<List<MemoryBlocks.Part>>(edit.parts) }
    var busy by remember { mutableStateOf(false) }
    // Имя ассистента, чья аватарка лежит в этой папке.
    val assistantName: (String) -> String? = { folder ->
        assistants.firstOrNull { Assistants.avatarKey(it.session)?.substringAfterLast('/') == folder }?.name
    }

    // Dismissing is ignored while busy. onDone(null, null) means nothing was saved, so the caller
    // only closes the editor.
    AdaptiveSheet(onDismiss = { if (!busy) onDone(null, null) }) {
        Column {
            // Typing or pasting past 40 characters keeps only the first 40, so a 45-character
            // paste ends at character 40.
            OutlinedTextField(value = name, onValueChange = { name = it.take(40) })
            parts.forEach { p ->
                PartRow(p, assistantName) {
                    // List minus removes only the first part equal to p, so one equal duplicate
                    // stays.
                    RowActionButton("Убрать", !busy, onClick = { parts = parts - p })
                }
            }
        }
    }
}
