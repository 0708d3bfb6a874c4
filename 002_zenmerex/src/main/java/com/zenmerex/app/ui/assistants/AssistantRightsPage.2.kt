package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.permissionStatusNote
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Notice
import kotlinx.coroutines.launch

@Composable
private fun RightsQuestions(
    client: HappierClient,
    session: SessionInfo?,
    host: String?,
    mode: Assistants.AnswerMode,
    assistantKey: String?,
    caged: Boolean,
) {
    val scope = rememberCoroutineScope()
    var confirming by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }

    // Only the latest error is kept, and the next successful save clears it.
    failed?.let { Notice("Не сохранилось: $it", true) }
    permissionStatusNote(session, host)?.let { Notice(it) }
    Group(
        "Перед действиями",
        if (caged) {
            "Даже без вопросов — только внутри клетки. Что открыто, решают места."
        } else {
            "Режим определяет, когда ассистент спросит перед действием."
        },
    ) {
        session?.let { info ->
            SessionPermissions(
                info,
                busy = saving,
                onWithdraw = { confirming = true },
                onChange = { change ->
                    scope.launch {
                        // One saving flag covers permission changes, answer-mode saves and machine
                        // withdrawal, so while any of them runs the permission rows are busy and
                        // the answer-mode picker is disabled. The flag is reset after the result
                        // in both the success and failure branches.
                        saving = true
                        client.updatePermissions(change).fold(
                            onSuccess = { failed = null },
                            onFailure = { failed = msg(it) },
                        )
                        saving = false
                    }
                },
            )
        }
    }
    // Needs an assistant key and no save in progress.
    AssignmentsAnswerMode(
        mode,
        enabled = assistantKey != null && !saving,
        label = "Вопросы агентов",
    ) { answers ->
        val key = assistantKey ?: return@AssignmentsAnswerMode
        // тот же режим повторно не сохраняем
        if (answers == mode) return@AssignmentsAnswerMode
        scope.launch {
            saving = true
            client.rememberAssignmentsAnswerMode(key, answers).fold(
                onSuccess = { failed = null },
                onFailure = { failed = msg(it) },
            )
            saving = false
        }
    }

    if (confirming) {
        // The dialog closes before anything is sent. Without a session or a machine id, confirming
        // withdraws nothing.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    val uuid = session?.machine?.machineId ?: return@TextButton
                    scope.launch {
                        saving = true
                        client.withdrawMachine(uuid).fold(
                            onSuccess = { failed = null },
                            onFailure = { failed = msg(it) },
                        )
                        saving = false
                    }
                }) { Text("Убрать") }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text("Отмена") }
            },
            title = { Text("Убрать разрешения с этой машины?") },
            text = { Text("Ассистенты больше не смогут работать на ней, пока вы не выдадите их заново. Автоматизации останутся в home.") },
            destructive = true,
        )
    }
}

/** Нездоровье сгруппировано по виду. */
@Composable
private fun RightsAttention(
    issues: List<RightsIssue>,
    places: List<RightsPlace>,
    cage: AssistantSandboxState?,
    onIssue: (RightsIssue) -> Unit,
) {
    // без проблем — только подсказка о состоянии клетки
    if (issues.isEmpty()) Hint(
        if (cage?.checking == true) "Проверяем клетку…" else "Компьютер не сообщает о проблемах.",
    )
    // groupBy keeps the order in which kinds first appear in issues, so the groups follow the list
    // order rather than a fixed order.
    issues.groupBy { it.kind }.forEach { (kind, items) ->
        val label = when (kind) {
            RightsIssue.Kind.Module -> "Модули не дошли до клетки"
            RightsIssue.Kind.Folder -> "Папки"
            RightsIssue.Kind.File -> "Файлы"
            else -> "Клетка и компьютер"
        }
        // The icon follows the same kinds as the label. Any kind other than Module, Folder or File
        // falls to the shield icon and the shared cage-and-computer group.
        val icon = when (kind) {
            RightsIssue.Kind.Module -> Icons.Outlined.Extension
            RightsIssue.Kind.Folder, RightsIssue.Kind.File -> Icons.Outlined.Folder
            else -> Icons.Outlined.Shield
        }
        Group(label) {
            items.forEach { issue -> RightsIssueRow(issue, places, icon) { onIssue(issue) } }
        }
    }
    // The cage status block appears whenever a cage state exists, whether or not there are issues.
    if (cage != null) Group(
        null,
        "Сведения о модулях и папках обновляются после запуска клетки.",
    ) { StatusAndCheck(cage, {}) }
}
