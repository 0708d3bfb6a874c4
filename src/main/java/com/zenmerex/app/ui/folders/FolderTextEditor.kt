/*
 * Edits one remote text file. The bytes are read once for the path, decoded as UTF-8 and hashed,
 * and the hash goes with each save so the write can be refused when the file changed in the
 * meantime. The editor and the save button stay disabled until the read succeeds. One note line
 * shows load errors, save results and refusals.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.launch

/**
 * A text file of a machine's folder, read into an editor and written back on save; markdown
 * files take the composer's formatting shortcuts. A save over a file changed since it was read
 * is refused and said so.
 */
@Composable
internal fun FolderTextEditor(client: HappierClient, machineId: String, path: String, onClose: () -> Unit) {
    // Kept as a state object rather than a delegate because the key handler also receives it and
    // edits the text through it.
    val value = remember(path) { mutableStateOf(TextFieldValue("")) }
    // SHA-256 of the bytes last read or written; all four of these states reset when the path
    // changes.
    var hash by remember(path) { mutableStateOf<String?>(null) }
    var loaded by remember(path) { mutableStateOf(false) }
    var note by remember(path) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(machineId, path) {
        // The hash is taken from the raw bytes, not the decoded text, so it matches what is stored
        // on the machine. A failed read leaves loaded false, so the editor stays read-only with
        // the error shown.
        runCatching { client.fsRead(machineId, path) }
            .onSuccess { bytes -> value.value = TextFieldValue(bytes.toString(Charsets.UTF_8)); hash = AssistantMemory.sha256(bytes); loaded = true }
            .onFailure { note = ErrorText.of(it) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Text(RemotePath.name(path), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The text is encoded at the click, so the bytes written and the hash taken on success
            // are the same even if typing goes on.
            TextButton(enabled = loaded, onClick = {
                val bytes = value.value.text.toByteArray(Charsets.UTF_8)
                scope.launch {
                    // Taking the new hash on success keeps the next save from being refused
                    // because of this editor's own write. A changed-file refusal gets its own
                    // message; any other failure uses the general error text.
                    runCatching { client.fsWrite(machineId, path, bytes, expectedHash = hash) }
                        .onSuccess { hash = AssistantMemory.sha256(bytes); note = "Сохранено" }
                        .onFailure { note = if (it is HappierClient.FileChangedException) "Файл изменился на компьютере — откройте его заново" else ErrorText.of(it) }
                }
            }) { Text("Сохранить") }
        }
        if (note.isNotEmpty()) Text(note, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value.value, { value.value = it },
            Modifier.fillMaxSize().padding(8.dp).onPreviewKeyEvent(TextEditorKeyHandler(Folders.isMarkdown(path), value)),
            enabled = loaded,
        )
    }
}
