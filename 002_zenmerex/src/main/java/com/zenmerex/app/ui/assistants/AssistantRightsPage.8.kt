/*
 * Renders the assistant rights screen from the state flows of two view models, and owns the issue
 * sheet that host problems open. AssistantRightsPage collects both states and starts each model's
 * run once. It then lays out a lazy list whose rights section appears only when the computed
 * verdict is granted. The host block reports a RightsIssue through a callback into remoteIssue,
 * and RightsIssueSheet shows that issue until dismissal sets it back to null. Inside the sheet,
 * showRaw switches between the action rows and the raw reason and detail.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextBlock

/**
 * Экран полномочий ассистента: статус, список прав, аудит и проблемы на стороне хоста.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AssistantRightsPage(
    inSheet: Boolean = false,
    assistantViewModel: AssistantViewModel = viewModel(),
    toolsViewModel: ToolsViewModel = viewModel(),
    onOpenRemote: (String) -> Unit,
    onOpenCageAccess: () -> Unit,
) {
    val state by assistantViewModel.state.collectAsStateWithLifecycle()
    val toolState by toolsViewModel.state.collectAsStateWithLifecycle()
    // Recomputed on every recomposition from the current capabilities and service.
    val verdict = rightsVerdict(state.capabilities, state.service)

    // Обновляем данные обеих моделей при входе на экран.
    LaunchedEffect("rights-assistant") { assistantViewModel.run() }
    // Constant keys mean each effect starts once when the page enters composition, not on every
    // recomposition.
    LaunchedEffect("rights-tools") { toolsViewModel.run() }

    val listState by remember { mutableStateOf(LazyListState()) }
    var remoteIssue by remember { mutableStateOf<RightsIssue?>(null) }

    Sheet("Полномочия", onOpenRemote, inSheet) {
        ScreenPadding(Modifier) {
            LazyColumn(state = listState) {
                item { pageHeader(state.config?.assistant?.name) }
                item { statusBlock(verdict, state.service, state.capabilities, toolState.apps, state.config?.assistant?.name, onOpenRemote, onOpenCageAccess) }
                // Only the rights list and its leading spacer depend on the verdict; the status,
                // audit, host and help items are always added.
                if (verdict.granted) {
                    item { Spacer(Modifier.height(Spacing.block)) }
                    item { rightsListBlock(state) }
                }
                item { Spacer(Modifier.height(Spacing.block)) }
                item { auditBlock(state.audit, onOpenCageAccess) }
                item { Spacer(Modifier.height(Spacing.block)) }
                // The lambda stores the reported issue, which opens the sheet placed after the
                // list.
                item { hostBlock(state, assistantViewModel, onOpenRemote) { remoteIssue = it } }
                // The gap before help is 6 dp larger than the other block gaps.
                item { Spacer(Modifier.height(Spacing.block + 6.dp)) }
                item { helpBlock() }
            }
        }
        // Placed outside the LazyColumn, so it does not scroll with the list; a null issue keeps
        // it closed.
        RightsIssueSheet(remoteIssue) { remoteIssue = null }
    }
}

@Composable
private fun RightsIssueSheet(
    issue: RightsIssue?,
    onDismiss: () -> Unit,
) {
    // Drives the sheet's visibility, so clearing the issue in the parent closes it.
    val open = issue != null
    val clipboard = LocalClipboardManager.current
    // Показан ли сырой текст ошибки вместо действий.
    var showRaw by remember { mutableStateOf(false) }

    HAModalSheet(open, title = issue?.title, onDismiss = onDismiss) {
        if (issue != null) {
            // Nullable properties are copied to locals so the null checks below smart-cast inside
            // the lambdas.
            val command = issue.command
            val cage = issue.cage
            val onFix = issue.onFix
            // Keyed on the issue, so the text is rebuilt only when a different issue arrives. With
            // needsModel false and place "X" it yields "Сначала включите X", and a null place
            // gives null.
            val place = remember(issue) { issue.place?.let { место -> "${if (issue.needsModel) "Там вход" else "Сначала включите"} $место" } }
            if (showRaw) {
                Group { ActionRow("К причине") { showRaw = false } }
                Group { TextBlock(issue.reason) }
                issue.detail?.let { Group { TextBlock(it) } }
            } else {
                if (command != null) {
                    Group {
                        ActionItemRow(command) {
                            RowActionButton("Копировать") { clipboard.setText(AnnotatedString(command)) }
                        }
                    }
                }
                Group {
                    // Disabled while offline or while a check is running, and during a check the
                    // label changes to the checking text.
                    ActionRow(
                        if (cage.checking) "Проверяем…" else "Обновить статус",
                        enabled = cage.online && !cage.checking,
                    ) {
                        // The sheet is closed first, then the cage is asked to recheck.
                        onDismiss()
                        cage.recheck()
                    }
                }
                Group {
                    if (onFix != null) {
                        // The label is chosen in priority order: needsModel wins, then a missing
                        // place points to cage setup, otherwise to the permission. The place text
                        // is passed along with it.
                        NavRow(
                            if (issue.needsModel) "К моделям"
                            else if (place == null) "К настройке клетки"
                            else "К разрешению",
                            place,
                            onClick = onFix,
                        )
                        RowDivider(true)
                    }
                    // Switches to the raw view; the "К причине" row switches back.
                    NavRow("Текст ошибки") { showRaw = true }
                }
            }
        }
    }
}
