package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.coroutines.CoroutineScope

private fun selectEditingPath(folder: AssistantWindows.Folder, editing: MutableState<String?>) {
    editing.value = folder.path
}

@Composable
private fun folderNavRow(
    folder: AssistantWindows.Folder,
    hue: Hue,
    editing: MutableState<String?>,
) {
    // Keyed on editing and folder so the click lambda keeps its identity across recompositions and
    // is rebuilt only when the folder value changes.
    val select = remember(editing, folder) { { selectEditingPath(folder, editing) } }
    NavRow(
        title = RemotePath.name(folder.path).ifBlank { folder.path },
        subtitle = (if (folder.write) "Чтение и запись" else "Только чтение") + " · " + folder.path,
        icon = Icons.Outlined.Folder,
        hue = hue,
        onClick = select,
    )
}

/** Ряды папок экрана групп. */
@Composable
private fun ColumnScope.groupsContent(
    presentation: RightsWindowsPresentation?,
    place: PlaceWindowsWords?,
    readDeny: String?,
    folders: List<AssistantWindows.Folder>,
    hue: Hue,
    w: AssistantWindows,
    windowValue: Boolean,
    machine: MachineInfo?,
    adoptOn: Boolean,
    adding: MutableState<Boolean>,
    banInAction: Boolean,
    savingGroups: MutableState<Boolean>,
    groupsFailed: MutableState<Boolean>,
    undoOffered: MutableState<Boolean>,
    scope: CoroutineScope,
    client: HappierClient?,
    stateKey: String,
    editing: MutableState<String?>,
) {
    if (presentation != null) {
        InfoRow(title = "Своя папка", value = "Папка этого места")
        RowDivider(true)
    }
    // Подсвечено, пока уточнённой папки ещё нет в списке.
    if (place != null || presentation != null) {
        // Highlighted only while a clarified folder is set and has no row of its own below.
        RightsWindowFocus(focused = readDeny != null && folders.none { it.path == readDeny }, hue = hue) {
            groupsFocusRows(w, windowValue, adoptOn, hue, place, banInAction, savingGroups, groupsFailed,
                undoOffered, scope, client, stateKey, presentation)
        }
        RowDivider(true)
    }
    // The default text is shown only when the window has no folder list of its own and windowValue
    // is off.
    if (w.folders == null && !windowValue) {
        InfoRow(
            title = "Сейчас открыто",
            value = AssistantWindows.defaultFoldersText(machine?.platform),
        )
        RowDivider(true)
    }
    // Тап по папке запоминает её путь для редактирования; уточнённая папка подсвечена.
    folders.forEach { folder ->
        RightsWindowFocus(focused = folder.path == readDeny, hue = hue) {
            folderNavRow(folder, hue, editing)
        }
        RowDivider(true)
    }
    // Уточнённой папки нет в списке — предлагаем добавить именно её, иначе обычное «Добавить папку».
    if (readDeny != null && adoptOn && folders.none { it.path == readDeny }) {
        ActionRow(
            title = "Уточнить папку",
            icon = Icons.Outlined.Folder,
            trailing = readDeny,
            onClick = remember(adding) { { adding.value = true } },
        )
        RowDivider(true)
    } else {
        ActionRow(
            title = "Добавить папку",
            enabled = adoptOn,
            onClick = remember(adding) { { adding.value = true } },
        )
    }
}

/** Сменить доступ к папке; при [ws] = null папка убирается. */
private fun folderAccessChanged(folder: AssistantWindows.Folder, ws: Boolean?, current: List<AssistantWindows.Folder>): List<AssistantWindows.Folder> =
    current.mapNotNull { when {
        // Folders with other paths pass through unchanged and keep their order; only the matching
        // path is rewritten, or dropped when ws is null.
        it.path != folder.path -> it
        ws != null -> it.copy(write = ws)
        else -> null
    } }

/** Сохранить смену или снятие доступа к папке и закрыть редактирование. */
private fun saveFolderAccess(folder: AssistantWindows.Folder, place: PlaceWindowsWords?, allow: Boolean, scope: CoroutineScope, savingGroups: MutableState<Boolean>, groupsFailed: MutableState<Boolean>, undoOffered: MutableState<Boolean>, client: HappierClient?, stateKey: String, editing: MutableState<String?>, ws: Boolean?) {
    // The change is passed as a function of the current list rather than a ready-made list.
    saveFolders(place, allow, scope, savingGroups, groupsFailed, undoOffered, client, stateKey,
        { current -> folderAccessChanged(folder, ws, current) })
    // Editing closes as soon as saveFolders returns, without waiting for any result it reports
    // through savingGroups or groupsFailed.
    editing.value = null
}

/** Дописать в конец окна новые папки; пути, что уже есть, не дублируются. */
private fun mergeFolders(items: List<AssistantWindows.Folder>, w: AssistantWindows): AssistantWindows {
    val current = w.folders ?: emptyList()
    val known = current.mapTo(HashSet()) { it.path }
    // A null folder list counts as empty. Example: current [a, b], items [b, c] gives [a, b, c].
    return w.copy(folders = current + items.filterNot { it.path in known })
}

/** К добавлению папок в окно: вписать их в раздел выбранного места и закрыть лист. */
private fun addAssistantFolders(scope: CoroutineScope, savingGroups: MutableState<Boolean>, groupsFailed: MutableState<Boolean>, undoOffered: MutableState<Boolean>, client: HappierClient?, stateKey: String, banInAction: Boolean, place: PlaceWindowsWords?, adding: MutableState<Boolean>, where: RightsPlace, items: List<AssistantWindows.Folder>) {
    save(place, banInAction, scope, savingGroups, groupsFailed, undoOffered, client, stateKey, where.id) { now ->
        mergeFolders(items, now)
    }
    adding.value = false
}

/** Добавить папку с таким путём (только чтение), если её ещё нет в списке. */
private fun withFolder(path: String, items: List<AssistantWindows.Folder>): List<AssistantWindows.Folder> =
    if (items.any { it.path == path }) items else items + AssistantWindows.Folder(path = path, write = false)
