package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button

import kotlinx.coroutines.launch

/** Новое имя ассистента; сохраняет [renameAssistantSheetSave], пока оно идёт, лист не закрывается. */
@Composable
fun RenameAssistantSheet(
    client: HappierClient,
    a: Assistants.Assistant,
    onDismiss: () -> Unit,
) {
    val name = remember(a.session.id) { mutableStateOf(a.name) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AdaptiveSheet(onDismiss = { if (!busy.value) onDismiss() }) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AppText("Имя", style = MaterialTheme.typography.titleLarge)
            AppTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            if (note.value.isNotEmpty()) AppText(note.value, style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = {
                    busy.value = true
                    note.value = ""
                    scope.launch { renameAssistantSheetSave(client, a, name, onDismiss, busy, note) }
                },
                enabled = !busy.value && name.value.isNotBlank() && name.value.trim() != a.name,
                modifier = Modifier.fillMaxWidth(),
            ) { AppText(if (busy.value) "Сохраняю…" else "Сохранить") }
        }
    }
}
