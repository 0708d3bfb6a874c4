package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group

/**
 * Content of the rights-issue sheet: either the raw error text, or the explanation of the
 * issue with the place, the command to run, the retry hint and the fix action.
 */
@Composable
private fun ColumnScope.rightsIssueSheetBody(
    issue: RightsIssue,
    place: String?,
    command: String?,
    host: String?,
    cage: AssistantSandboxState?,
    showRaw: MutableState<Boolean>,
    clipboard: ClipboardManager,
    onDismiss: () -> Unit,
    onFix: () -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(if (showRaw.value) "Текст ошибки" else issue.title, style = MaterialTheme.typography.titleLarge)
        // The raw view replaces every explanation group, keeping only the error text and its
        // toggle.
        if (showRaw.value) {
            Group { rightsIssueSheetRaw(issue) }
            Group { rightsIssueSheetRawToggle(showRaw) }
        } else {
            Group(title = "Почему") { rightsIssueSheetWhy(issue) }
            if (place != null) Group(title = "Где не работает") { rightsIssueSheetWhere(place) }
            if (command != null) {
                // Without a host, the instruction names the assistant's computer generically
                // instead of a specific machine.
                val target = host ?: "компьютере ассистента"
                Group(title = "Что сделать", subtitle = "Подставьте адрес этого модуля. Выполните на $target.") {
                    rightsIssueSheetHowToCopy(command, clipboard)
                }
            }
            if (cage != null) {
                // The retry hint appears only when a place is known; otherwise the retry group
                // shows without a subtitle.
                Group(subtitle = if (place == null) null else "Если вы уже исправили причину, запустите новый ход ассистента.") {
                    rightsIssueSheetRetry(cage, onDismiss)
                }
            }
            // The fix group is always shown in the explained view, even when place, command and
            // cage are all null.
            Group {
                rightsIssueSheetFix(onFix, issue, place, showRaw)
            }
        }
    }
}
