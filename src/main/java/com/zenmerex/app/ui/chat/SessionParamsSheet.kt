package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.SwitchRow

/**
 * The parameters of a session in a sheet: the agent (with [showAgent], from [agentKinds]), the
 * model and its reasoning effort, the fast mode where the agent has one ([fast] not null), and the
 * caller's own parts — [subscriptionContent] under the model, [extraContent] (first, with
 * [alternateContent]) and [footerContent]. [sessionNote] explains the model choice; while
 * [creating] or [connecting] the choices wait.
 */
@Composable
fun SessionParamsSheet(
    agent: AgentKind?,
    models: List<ModelInfo>,
    model: String?,
    fast: Boolean?,
    effort: String?,
    speed: String,
    agentKinds: List<AgentKind>,
    machines: List<MachineInfo>?,
    creating: Boolean,
    connecting: Boolean,
    showAgent: Boolean,
    onAgent: (AgentKind) -> Unit,
    onModel: (String?) -> Unit,
    onEffort: (String?) -> Unit,
    onSpeed: (String) -> Unit,
    onFast: (Boolean) -> Unit,
    onShared: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    title: String,
    subscriptionContent: (@Composable () -> Unit)? = null,
    footerContent: @Composable () -> Unit = {},
    extraContent: @Composable () -> Unit = {},
    sessionNote: String? = null,
    alternateContent: Boolean = false,
) {
    val busy = creating || connecting
    AdaptiveSheet(onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            AppText(title, Modifier.padding(start = 4.dp, bottom = 8.dp), style = MaterialTheme.typography.titleLarge)
            if (alternateContent) extraContent()
            if (showAgent && agentKinds.isNotEmpty()) Group {
                PickerRow("Агент", agentKinds.map { Option(it, it.title) }, agent, enabled = !busy) { onAgent(it) }
            }
            val current = models.firstOrNull { it.id == model }
            Group(footer = sessionNote) {
                PickerRow(
                    "Модель", listOf(Option<String?>(null, "По умолчанию")) + models.map { Option<String?>(it.id, it.name, it.description) },
                    model, enabled = !busy && models.isNotEmpty(),
                ) { onModel(it) }
                current?.effortOption?.let { o ->
                    PickerRow(o.name, listOf(Option<String?>(null, "Авто")) + o.choices.map { Option<String?>(it.value, it.name, it.description) }, effort ?: o.currentValue, enabled = !busy) {
                        onEffort(it)
                    }
                }
                if (fast != null) SwitchRow("Быстрый режим", checked = fast, enabled = !busy, onCheckedChange = onFast)
            }
            subscriptionContent?.invoke()
            if (!alternateContent) extraContent()
            if (connecting) AppText("Подключаюсь…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            footerContent()
        }
    }
}
