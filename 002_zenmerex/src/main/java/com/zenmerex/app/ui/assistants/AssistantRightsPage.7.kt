package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.canonicalPermissionMode
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.permissionOptions
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextBlock
import com.zenmerex.app.ui.common.TextButton

/** Режимы прав текущей сессии. Тап по другому режиму сразу сохраняет его,
 *   а режим с обходом сначала просит подтверждения. */
@Composable
private fun ColumnScope.RightsPermissionOptions(
    session: SessionInfo,
    client: HappierClient,
    saving: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
    save: (suspend () -> Unit) -> Unit,
) {
    // The stored mode is compared in canonical form against option ids. Tapping the selected row
    // does nothing.
    val current = canonicalPermissionMode(session.permissionMode)
    permissionOptions(session.agent).forEachIndexed { index, option ->
        if (index > 0) RowDivider()
        // Rows are disabled while a save runs, so taps cannot start overlapping saves.
        ChoiceRow(
            rightsPermissionTitle(option.id),
            option.subtitle,
            current == option.id,
            dangerous = option.dangerous,
            enabled = !saving.value,
            clickable = true,
            onClick = {
                if (current != option.id) {
                    // A dangerous mode is never saved here. The tap only opens the confirmation,
                    // and the save happens in RightsConfirmDangerButton.
                    if (option.dangerous) {
                        confirming.value = true
                    } else {
                        save { client.setPermissionMode(session.id, option.id) }
                    }
                }
            },
        )
    }
}

/** Смена режима ответов ассистента; без ключа ассистента или при том же режиме ничего не делает. */
private fun rightsAnswerModeChange(
    client: HappierClient,
    assistantKey: String?,
    mode: Assistants.AnswerMode,
    save: (suspend () -> Unit) -> Unit,
): (Assistants.AnswerMode) -> Unit = { want ->
    if (assistantKey != null && want != mode) {
        save { Assistants.setAnswerMode(client, assistantKey, want) }
    }
}

/** Подтверждение режима с обходом: закрывает вопрос и сохраняет режим. */
@Composable
private fun RightsConfirmDangerButton(
    session: SessionInfo,
    client: HappierClient,
    confirming: MutableState<Boolean>,
    save: (suspend () -> Unit) -> Unit,
) {
    TextButton({
        confirming.value = false
        save {
            // This saves the first dangerous option for the agent. If the agent has none, nothing
            // is saved, though the question is still closed.
            permissionOptions(session.agent).firstOrNull { it.dangerous }
                ?.let { client.setPermissionMode(session.id, it.id) }
        }
    }) {
        Text("Включить")
    }
}

@Composable
private fun RightsDismissDangerButton(confirming: MutableState<Boolean>) {
    TextButton({ confirming.value = false }) {
        Text("Отмена")
    }
}

/** Список замечаний одной группы; для групповых чатов место показывается названием группы. */
@Composable
private fun ColumnScope.RightsAttentionIssues(
    items: List<RightsIssue>,
    places: List<RightsPlace>,
    icon: ImageVector,
    onIssue: (RightsIssue) -> Unit,
) {
    items.forEachIndexed { index, issue ->
        if (index > 0) RowDivider(true)
        // A "where" such as "группа 42" is matched to the place with id "group:42", using the text
        // after the first space. If no place matches, the generic "Группа" is shown.
        val where = if (issue.where?.startsWith("группа ") == true) {
            places.firstOrNull { it.id == "group:" + issue.where.substringAfter(' ') }?.title ?: "Группа"
        } else {
            rightsIssuePlace(issue.where)
        }
        // A null reason is dropped, so the subtitle never starts with a separator.
        NavRow(
            issue.title,
            listOfNotNull(issue.reason, where).joinToString(" · "),
            icon,
            hue = Hue.Amber,
            onClick = { onIssue(issue) },
        )
    }
}

@Composable
private fun ColumnScope.RightsCageRefresh(cage: AssistantSandboxState) {
    // Disabled while offline or while a check is running, so recheck is not started twice.
    ActionRow(
        if (cage.checking) "Проверяем…" else "Обновить статус",
        enabled = cage.online && !cage.checking,
        onClick = cage.recheck,
    )
}

@Composable
private fun ColumnScope.RightsIssueRaw(issue: RightsIssue) {
    TextBlock(issue.raw)
}
