package com.zenmerex.app.ui.assistants

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.AutomationEditor
import com.zenmerex.app.ui.automations.AutomationPrefill
import com.zenmerex.app.ui.automations.EditTarget
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun AnimatedVisibilityScope.assistantSchedulePanelContent(
    onClose: () -> Unit,
    client: HappierClient,
    session: SessionInfo,
    waiting: List<HappierClient.Automation>,
) {
    BoxWithConstraints {
        // Passes the BoxWithConstraints scope on so the body can read the available size.
        assistantSchedulePanelBody(onClose, client, session, waiting, this)
    }
}

private fun launchScheduleAction(
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    reloadState: MutableIntState,
    block: suspend () -> Unit,
) {
    // Runs in the caller's scope, so the action is cancelled along with that scope.
    scope.launch { scheduleActBlock(block, errorState, reloadState) }
}

@Composable
private fun ScheduleEditorSlot(
    client: HappierClient,
    target: EditTarget,
    editingState: MutableState<EditTarget?>,
    reloadState: MutableIntState,
) {
    AutomationEditor(
        client = client,
        target = target,
        onClose = remember { { setScheduleEditing(editingState, null) } },
        onSaved = remember { { setScheduleEditing(editingState, null); setScheduleReload(reloadState, scheduleReload(reloadState) + 1) } },
    )
}

private fun scheduleToggleAction(
    act: (suspend () -> Unit) -> Unit,
    client: HappierClient,
    automation: HappierClient.Automation,
    enabled: Boolean,
) {
    act { scheduleToggleAutomation(client, automation, enabled) }
}

private fun scheduleRunWithNoticeAction(
    act: (suspend () -> Unit) -> Unit,
    client: HappierClient,
    noticeState: MutableState<String?>,
    automation: HappierClient.Automation,
) {
    act { scheduleRunWithNotice(client, automation, noticeState) }
}

private fun scheduleRunNowAction(
    act: (suspend () -> Unit) -> Unit,
    client: HappierClient,
    automation: HappierClient.Automation,
) {
    act { scheduleRunNow(client, automation) }
}

private fun scheduleEditAction(editingState: MutableState<EditTarget?>, automation: HappierClient.Automation) {
    // An existing automation is edited with an empty prefill.
    setScheduleEditing(editingState, EditTarget(automation, AutomationPrefill(), null))
}

private fun scheduleNewAction(session: SessionInfo, editingState: MutableState<EditTarget?>) {
    // A new automation is prefilled from this session's id, machine, path and agent, so it starts
    // bound to the current session.
    setScheduleEditing(
        editingState,
        EditTarget(
            null,
            AutomationPrefill(
                "",
                "",
                session.id,
                session.machineId,
                session.path,
                session.agent,
            ),
            null,
        ),
    )
}

@Composable
private fun ScheduleDeleteButton(onDelete: () -> Unit, askingState: MutableState<Boolean>) {
    TextButton(
        onClick = remember(onDelete) { { setDetailAsking(askingState, false); onDelete() } },
    ) {
        AppText("Удалить")
    }
}

@Composable
private fun ScheduleCancelButton(askingState: MutableState<Boolean>) {
    TextButton(onClick = remember { { setDetailAsking(askingState, false) } }) {
        AppText("Отмена")
    }
}

@Composable
private fun ScheduleDeleteMessage(automation: HappierClient.Automation) {
    AppText("Удалить «${automation.name}»?")
}
