package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.PillButton

// Part of the assistant windows views: the content of the add-folder sheet
// and the steps that save a picked folder. withFolderAdded is declared
// elsewhere in this file.
@Composable
private fun ColumnScope.AddWindowFolderContent(
    taken: List<String>,
    onAdd: (String) -> Unit,
    pathState: MutableState<String>,
    whyState: MutableState<String?>,
) {
    // The caller owns both states, so the typed path and the error outlive this content.
    var path by pathState
    var why by whyState
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText("Папка компьютера", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
        // Any edit clears the error, so the reason stays visible only until the user changes the
        // path.
        AppTextField(
            value = path,
            onValueChange = {
                path = it
                why = null
            },
            singleLine = true,
            label = { AppText("Полный путь") },
            isError = why != null,
            supportingText = why?.let { reason -> @Composable { AppText(reason) } },
            modifier = Modifier.fillMaxWidth(),
        )
        AppText(
            "Полный путь на компьютере ассистента. Сначала папка открывается только для чтения.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        PillButton(
            "Открыть папку",
            onClick = {
                val clean = AssistantWindows.folderPath(path)
                when {
                    // A null from folderPath means the text was rejected; the reason is shown
                    // under the field and onAdd is not called.
                    clean == null -> why = "Нужен полный путь: /…, ~/… или C:\\…"
                    // The duplicate check compares the cleaned path, not the raw text, so it runs
                    // only after folderPath has accepted the input.
                    clean in taken -> why = "Эта папка уже открыта"
                    else -> onAdd(clean)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Saves a folder picked in the add-folder sheet and closes the sheet. */
private fun addPickedFolder(
    path: String,
    saveFolders: ((List<String>) -> List<String>) -> Unit,
    adding: MutableState<Boolean>,
) {
    // saveFolders receives a change rather than a finished list, so the path is added to whatever
    // list it holds when the change is applied.
    saveFolders { folders -> withFolderAdded(path, folders) }
    // The sheet closes only after the save has been requested.
    adding.value = false
}

/** Applies a change to the folder list of the windows; missing folders count as none. */
private fun changeFolders(
    windows: AssistantWindows,
    change: (List<String>) -> List<String>,
): AssistantWindows = windows.copy(folders = change(windows.folders ?: emptyList()))
