package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.RowDivider

/**
 * Bottom sheet with an agent's profile and actions. Stop appears only when canStop is true. Copy
 * ID appears only when id is non-null. The extra group appears only when extra is non-empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantProfile(
    agent: Agent,
    archived: Boolean,
    loadLlmInfo: (suspend (String) -> List<Pair<String, String>>)? = null,
    canArchive: Boolean = true,
    canStop: Boolean = false,
    headerSuffix: (@Composable () -> Unit)? = null,
    extra: List<ProfileAction> = emptyList(),
    id: String? = null,
    onExport: () -> Unit,
    onRefresh: () -> Unit,
    onArchive: () -> Unit,
    onStop: () -> Unit,
    onDismiss: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    var copiedId by remember { mutableStateOf(false) }
    var faceOpen by remember { mutableStateOf(false) }
    var llmInfo by remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    // Re-runs whenever agent.id changes, cancelling any load still running for the previous agent.
    // Without a loader, llmInfo stays null.
    LaunchedEffect(agent.id) {
        if (loadLlmInfo != null) llmInfo = loadLlmInfo(agent.id)
    }
    // Null, meaning not loaded yet or no loader, is shown as an empty info block.
    val info = llmInfo.orEmpty()
    ModalBottomSheet(
        // Dismissing closes the open face view first, then the sheet.
        onDismissRequest = {
            if (faceOpen) faceOpen = false else onDismiss()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth().padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val showHireNote = headerSuffix != null &&
                (archived || canArchive || canStop)
            // Implies showHireNote. With headerSuffix set, archived false, canArchive true and
            // canStop false, both flags are true. Setting canStop to true leaves only
            // showHireNote.
            val dynamicHireNote = headerSuffix != null &&
                !archived && canArchive && !canStop
            ProfileHero(agent.name, agent.emoji, archived, hireNote = showHireNote, dynamicHireNote = dynamicHireNote)
            if (headerSuffix != null) headerSuffix()
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Lets the user select and copy the info text.
                SelectionContainer { ProfileInfoBlock(info) }
                if (id != null) {
                    RowDivider()
                    val label =
                        if (copiedId) "ID скопирован"
                        else "Копировать ID"
                    // Keyed on clipboard and id, so the label change after copying does not
                    // recreate the handler. A different id gets a new handler that copies that id.
                    val onCopy = remember(clipboard, id) {
                        {
                            clipboard.setText(AnnotatedString(id))
                            copiedId = true
                        }
                    }
                    ActionRow(label, Icons.Outlined.ContentCopy, action = onCopy)
                }
                RowDivider()
                ActionRow("Обновить сведения", Icons.Outlined.Refresh, action = onRefresh)
                RowDivider()
                ActionRow(
                    "Экспорт в Markdown", Icons.Outlined.IosShare,
                    action = onExport,
                )
                RowDivider()
                // Restoring from the archive is always enabled. Archiving is enabled only when
                // canArchive is true.
                ActionRow(
                    if (archived) "Вернуть из архива" else "В архив",
                    Icons.Outlined.Archive,
                    enabled = archived || canArchive,
                    action = onArchive,
                )
                if (canStop) {
                    RowDivider()
                    ActionRow(
                        "Остановить", Icons.Outlined.PowerSettingsNew,
                        danger = true, action = onStop,
                    )
                }
            }
            if (extra.isNotEmpty()) {
                Group {
                    // Dividers go only between extra actions, never before the first one.
                    extra.forEachIndexed { index, action ->
                        if (index > 0) RowDivider(indent = true)
                        ActionRow(action.title, action.icon, action = action.onClick)
                    }
                }
            }
        }
    }
}
