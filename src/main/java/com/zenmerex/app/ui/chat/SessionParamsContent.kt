package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModeInfo
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.effortOptionFor
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.AppText

/**
 * The session's parameters: model, thinking effort, mode and permissions, with the restart and
 * agent-update notices over them. A picker is enabled only where its can-set flag is on; every
 * change is handed to its callback. [usage] adds the account's quota line under the pickers.
 */
@Composable
fun SessionParamsContent(
    agent: AgentKind?,
    agentModels: List<ModelInfo>,
    modelId: String?,
    appliedModelId: String?,
    effort: String?,
    autonomy: String?,
    modes: List<ModeInfo>,
    currentModeId: String?,
    canSetModel: Boolean,
    canSetEffort: Boolean,
    canSetPermission: Boolean,
    onAgentChange: (AgentKind) -> Unit,
    onModelChange: (String) -> Unit,
    onEffortChange: (String?) -> Unit,
    onAutonomyChange: (String) -> Unit,
    onPermissionChange: (String) -> Unit,
    onAutoAllowModeChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    usage: ProviderUsage? = null,
    restartReason: String? = null,
    onRestartAssistant: () -> Unit = {},
    agentUpdate: String? = null,
    agentUpdating: Boolean = false,
    onAgentUpdate: () -> Unit = {},
    extraContent: @Composable () -> Unit = {},
    showClose: Boolean = true,
) {
    if (restartReason != null) Notice(restartReason, actionLabel = "Перезапуск…", onAction = onRestartAssistant)
    agentUpdate?.let { Notice(it, actionLabel = if (agentUpdating) "Обновляю…" else "Обновить", onAction = { if (!agentUpdating) onAgentUpdate() }) }
    Group {
        // "default" stands for no chosen model; the one the agent really runs is shown under it.
        val current = modelId?.takeIf { it != "default" }
        if (agentModels.isNotEmpty()) PickerRow(
            "Модель", agentModels.map { Option(it.id, it.name, it.description) }, current,
            subtitle = appliedModelId?.takeIf { it != current }?.let { "Сейчас работает: $it" },
            icon = Icons.Outlined.Memory, hue = Hue.Blue, enabled = canSetModel, onPick = onModelChange,
        )
        val effortOption = agentModels.effortOptionFor(current)
        if (effortOption != null && effortOption.choices.isNotEmpty()) PickerRow(
            effortOption.name, listOf(Option<String?>(null, "Авто")) + effortOption.choices.map { Option<String?>(it.value, it.name, it.description) },
            effort?.takeIf { it.isNotBlank() }, icon = Icons.Outlined.Psychology, hue = Hue.Violet, enabled = canSetEffort,
            onPick = onEffortChange,
        )
        if (modes.isNotEmpty()) PickerRow(
            "Режим", modes.map { Option(it.id, it.name, it.description) }, currentModeId ?: "default",
            icon = Icons.Outlined.Tune, hue = Hue.Blue, enabled = canSetPermission, onPick = onAutonomyChange,
        )
    }
    PermissionsGroup(agent, autonomy, enabled = canSetPermission, onPick = onPermissionChange)
    usage?.let { u -> Hint(listOfNotNull(u.accountLabel, u.plan).joinToString(" · ").ifEmpty { u.providerId }) }
    extraContent()
    if (showClose) TextButton(onDismiss) { AppText("Закрыть") }
}
