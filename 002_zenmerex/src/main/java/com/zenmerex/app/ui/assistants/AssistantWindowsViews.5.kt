package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.AllRowsGroup(
    networkRows: @Composable () -> Unit,
    assistantRows: @Composable () -> Unit,
    computerRow: @Composable () -> Unit,
) {
    networkRows()
    // Dividers go only between groups, never after the last one.
    RowDivider(true)
    assistantRows()
    RowDivider(true)
    computerRow()
}

@Composable
private fun ColumnScope.NetworkRowsGroup(networkRows: @Composable () -> Unit) = networkRows()

@Composable
private fun ColumnScope.AssistantRowsGroup(assistantRows: @Composable () -> Unit) = assistantRows()

@Composable
private fun ColumnScope.ComputerRowGroup(computerRow: @Composable () -> Unit) = computerRow()

@Composable
private fun ConfirmComputerButton(
    place: PlaceWindowsWords,
    enabled: Boolean,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<() -> Unit>,
    scope: CoroutineScope,
    client: HappierClient,
    assistantKey: String,
    confirmComputer: MutableState<Boolean>,
) {
    // The keys cover the captured values, so the handler is rebuilt when any of them changes.
    val onConfirm: () -> Unit = remember(place, enabled, saving, failed, undo, scope, client, assistantKey) {
        {
            // The question closes before saving starts, whatever the save's outcome.
            setConfirmComputer(confirmComputer, false)
            // Once saved, undo switches the computer access off again
            saveAssistantWindows(
                place, enabled, scope, saving, failed, undo, client, assistantKey,
                onSaved = {
                    setUndo(undo) {
                        saveAssistantWindows(place, enabled, scope, saving, failed, undo, client, assistantKey) {
                            it.copy(computer = false)
                        }
                    }
                },
            ) { it.copy(computer = true) }
        }
    }
    TextButton(onConfirm) { confirmButtonLabel() }
}

@Composable
private fun DismissComputerButton(confirmComputer: MutableState<Boolean>) {
    val onDismiss: () -> Unit = remember { { setConfirmComputer(confirmComputer, false) } }
    TextButton(onDismiss) { computerButtonLabel() }
}

@Composable
private fun ComputerCommandsQuestion(presentation: RightsWindowsPresentation?) {
    AppText("Открыть команды для «${presentation?.place?.name}»?")
}

@Composable
private fun StandardFoldersRow(
    w: AssistantWindows,
    windowsSlot: Boolean,
    foldersEnabled: Boolean,
    hue: Hue,
    place: PlaceWindowsWords,
    enabled: Boolean,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<() -> Unit>,
    scope: CoroutineScope,
    client: HappierClient,
    assistantKey: String,
    presentation: RightsWindowsPresentation?,
) {
    // Closed wins over the other two: a non-null folder list or a windows slot means Closed even
    // when defaultsReadOnly is set; otherwise defaultsReadOnly picks Read over Write.
    val access = if (w.folders != null || windowsSlot) StandardFolders.Closed
    else if (w.defaultsReadOnly) StandardFolders.Read else StandardFolders.Write
    if (foldersEnabled) {
        PickerRow(
            "Обычные папки",
            StandardFolders.entries
                .filterNot { it == StandardFolders.Read && presentation?.folderControls != true && access != it }
                .map { Option(it, it.title) },
            access,
            icon = Icons.Outlined.Folder,
            hue = hue,
        ) {
            // Picking the option already shown saves nothing.
            if (access != it) {
                saveAssistantWindows(place, enabled, scope, saving, failed, undo, client, assistantKey) { now ->
                    now.copy(folders = if (it == StandardFolders.Closed) now.folders ?: emptyList() else null, defaultsReadOnly = it == StandardFolders.Read)
                }
            }
        }
    } else InfoRow("Обычные папки", access.title)
}
