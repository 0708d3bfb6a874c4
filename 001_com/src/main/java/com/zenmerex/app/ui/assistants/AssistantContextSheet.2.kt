package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.CoroutineScope

// Sheet body: context window, update and compaction groups, warnings,
// the reset/apply actions and the save status below them.
@Composable
private fun ColumnScope.AssistantContextSheetContent(
    claude: Boolean,
    modelWindow: Long?,
    session: SessionInfo,
    tokens: Long?,
    busy: Boolean,
    savingDelegate: MutableState<Boolean>,
    failedDelegate: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    key: String?,
    draftDelegate: MutableState<AssistantContext.Draft>,
    justSavedDelegate: MutableState<Boolean>,
    machineK: Long,
    applied: String,
    moreDelegate: MutableState<Boolean>,
    saved: AssistantContext.Entry,
) {
    Group(
        content = { ContextWindowContent(tokens, modelWindow) },
    )
    Group(
        title = "Обновление ZenmeRex",
        content = {
            UpdateGroupContent(busy, savingDelegate, failedDelegate, scope, client, key, draftDelegate, justSavedDelegate, machineK, applied)
        },
    )
    // The compaction group is shown only for Claude assistants.
    if (claude) Group(
        title = "Сжатие Claude",
        content = {
            CompactionGroupContent(busy, savingDelegate, failedDelegate, scope, client, key, draftDelegate, justSavedDelegate, modelWindow)
        },
    )

    // Computed once, before the warning branch, so the same value drives both the condition and
    // the remembered details action.
    val unreachable = AssistantContext.unreachableRefresh(draftDelegate.value, modelWindow)
    // Both warnings apply to Claude only; the compaction one takes precedence.
    if (claude && AssistantContext.noCompaction(draftDelegate.value)) {
        Notice(
            "Сжатие и обновление выключены",
            true,
            "Подробнее",
            onAction = remember(modelWindow) {
                { showCompactionDetails(modelWindow, moreDelegate) }
            },
        )
    } else if (claude && unreachable != null) {
        Notice(
            "Обновление не успеет сработать",
            true,
            "Подробнее",
            onAction = remember(unreachable) { { showUnreachableDetails(unreachable, moreDelegate) } },
        )
    }

    // This warning does not depend on Claude and can appear alongside either of the warnings
    // above.
    if (AssistantContext.runnerTooOld(session.runnerBuild)) Notice(
        "Ассистент на старой версии ZenmeRex",
        false,
        "Подробнее",
        onAction = remember(session) { { showRunnerTooOldDetails(session, moreDelegate) } },
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Reset is offered only when idle, with a non-null key, and when the saved entry differs
        // from a default Entry(), since otherwise there is nothing to reset.
        PillButton(
            text = "Вернуть по умолчанию",
            modifier = Modifier.weight(1f),
            kind = ButtonKind.Secondary,
            enabled = !busy && key != null && saved != AssistantContext.Entry(),
            onClick = remember(savingDelegate, failedDelegate, scope, client, key, justSavedDelegate) {
                {
                    resetToDefaults(scope, savingDelegate, failedDelegate, client, key, justSavedDelegate)
                }
            },
        )
        // "Apply now" appears only when a restart action is provided; without it the reset button
        // is the only weighted child and takes the full row.
        LocalAssistantRestart.current?.let { restart ->
            PillButton("Применить сейчас", onClick = remember(restart) { { restart() } }, modifier = Modifier.weight(1f), enabled = !busy)
        }
    }
    // The hint switches to the saved wording once a save has succeeded.
    AppText(
        if (justSavedDelegate.value) {
            "Сохранено — применится при следующем запуске или по «Применить сейчас»."
        } else {
            "Изменения применятся при следующем запуске ассистента."
        },
        Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Shown only while a failure message is set.
    failedDelegate.value?.let { AppText("Не получилось: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}
