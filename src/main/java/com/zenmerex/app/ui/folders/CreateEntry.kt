package com.zenmerex.app.ui.folders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Создаёт папку или пустой файл в `target`. Перезагружает список при успехе;
 *  созданный редактируемый файл сразу открывается в редакторе. По `name`
 *  решается, редактируем ли файл. */
suspend fun createEntry(
    ask: NameAsk,
    client: HappierClient,
    mid: String,
    target: String,
    name: String,
    reload: MutableIntState,
    editing: MutableState<String?>,
    error: MutableState<String>,
) {
    runCatching {
        // Folders go through createDirectory. Files are written empty with createOnly = true.
        if (ask == NameAsk.Folder) client.createDirectory(mid, target)
        else client.fsWrite(mid, target, ByteArray(0), createOnly = true)
    }.onSuccess {
        // Bumping reload makes the list load again. Only a new file whose name is editable opens
        // in the editor.
        reload.intValue++
        if (ask == NameAsk.File && Folders.isEditable(name)) editing.value = target
    }.onFailure { error.value = "Не удалось создать: ${ErrorText.of(it)}" }
}
