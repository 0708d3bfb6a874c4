package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.CoroutineScope

// --- reopen (done task) ------------------------------------------

/** Content of the sheet for reopening a done task: title, reason field,
 *  the optional group, the error message and the action buttons. */
@Composable
private fun ColumnScope.reopenSheetBody(
    task: TaskItem,
    registry: ChatRegistry?,
    name: String,
    why: MutableState<String>,
    tell: MutableState<String>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    owner: Assistants.Assistant,
) {
    Column(
        Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText("Переоткрыть ${task.label}?", style = MaterialTheme.typography.titleLarge)
        // Without a registry, the hint adds that the named assistant only sees the reopen when it
        // next looks at the task.
        AppText(
            if (registry != null) "Задача вернётся в «Открыты»."
            else "Задача вернётся в «Открыты» — $name увидит это, когда заглянет в неё.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        AppTextField(
            reopenSheetWhy(why), { v: String -> reopenSheetWhyChanged(why, v) },
            Modifier.fillMaxWidth(),
            placeholder = { AppText("Что именно ломается и когда это стало видно") },
            minLines = 2,
        )
        // The group is only shown when a chat registry is available.
        if (registry != null) {
            // When the group is hidden, tell is never edited in this sheet, yet it is still passed
            // to reopenSheetRestore with whatever value it already holds.
            Group { reopenSheetGroupContent(name, tell) }
        }
        // The error line is rendered only while reopenSheetError returns a non-null message.
        reopenSheetError(error)?.let {
            AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row evenly. This button only calls onDismiss.
            PillButton("Оставить", onDismiss, Modifier.weight(1f), kind = ButtonKind.Secondary)
            // The sheet is not closed here. onDismiss and error are handed to reopenSheetRestore
            // along with both fields, so closing the sheet and reporting a failure happen there.
            PillButton(
                "Переоткрыть",
                { reopenSheetRestore(scope, why, client, task, registry, owner, onDismiss, error, tell) },
                Modifier.weight(1f),
            )
        }
    }
}
