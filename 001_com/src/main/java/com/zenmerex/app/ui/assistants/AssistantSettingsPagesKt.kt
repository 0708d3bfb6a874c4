package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.SessionParamsContent
import com.zenmerex.app.ui.chat.rememberChatUpkeep
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.launch

/**
 * The model tab. A session without an agent gets the session-params sheet; otherwise the engine's
 * own controls are shown, preceded by the agent's restart and update notices.
 */
@Composable
private fun ModelPage(
    client: HappierClient,
    assistant: Assistants.Assistant,
    controller: ChatController?,
) {
    val session = assistant.session
    val scope = rememberCoroutineScope()
    // Keyed on the session id, so an error from one session is dropped when another session is
    // shown. Nothing else ever clears it, and a later successful call leaves it set.
    var failed by remember(session.id) { mutableStateOf<String?>(null) }

    // Refresh the agent's models and machine facts through the chat controller, then usage if stale.
    LaunchedEffect(session.id) {
        if (controller != null) session.agent?.let {
            controller.refreshModels(it, machineId = session.machineId, cwd = session.path)
            controller.refreshMachineFacts(it, session.machineId)
        }
        // Runs even without a controller or agent. runCatching keeps a failed usage refresh from
        // ending the effect, and the failure is not shown.
        runCatching { client.refreshUsageIfStale() }
    }
    // Same list the chat uses, remembered so the sheet doesn't get a fresh object on every recompose.
    val models = if (controller != null) {
        val machineModels by controller.machineModels.collectAsState()
        remember(session.models, machineModels) { controller.sessionModels(session) }
    } else session.models
    // Restart and update notices for this session's agent; none without a chat controller.
    val upkeep = controller?.let { rememberChatUpkeep(it, session) }
    // Restart handle provided by the settings window; may be null.
    val restart = LocalAssistantRestart.current

    // Without an agent the model, effort and permission flags are all false, though their handlers
    // are still wired to the client.
    if (session.agent == null) {
        val usage by client.usage.collectAsState()
        SessionParamsContent(
            agent = session.agent,
            agentModels = models,
            modelId = session.currentModelId,
            appliedModelId = session.appliedModelId,
            effort = session.effort,
            autonomy = session.permissionMode,
            modes = session.modes,
            currentModeId = session.currentModeId,
            canSetModel = false,
            canSetEffort = false,
            canSetPermission = false,
            onAgentChange = { },
            onModelChange = { m -> scope.launch { runCatching { client.setModel(session, m) }.onFailure { failed = it.message } } },
            onEffortChange = { m -> scope.launch { runCatching { client.setEffort(session, m) }.onFailure { failed = it.message } } },
            onAutonomyChange = { },
            onPermissionChange = { m -> scope.launch { runCatching { client.setPermissionMode(session, m) }.onFailure { failed = it.message } } },
            onAutoAllowModeChange = { },
            onDismiss = { },
            // Reading the collected usage recomposes this page when it refreshes.
            usage = usage.let { client.usageFor(session) },
            restartReason = upkeep?.restartReason,
            onRestartAssistant = restart ?: {},
            // Upkeep fields; the rest keep their defaults.
            agentUpdate = upkeep?.agentUpdate,
            agentUpdating = upkeep?.updating ?: false,
            onAgentUpdate = upkeep?.update ?: {},
            extraContent = { SettingsField(icon = { SettingsIcons.BookOpen() }, trailing = { SettingsCloseGlyph() }) { SettingsText("В книжку") } },
            showClose = false,
        )
    } else {
        val restartReason = upkeep?.restartReason
        // With no restart handle from the settings window, the action does nothing.
        if (restartReason != null) Notice(restartReason, actionLabel = "Перезапуск…", onAction = restart ?: {})
        // Taps are ignored while an update is running, so a second tap cannot start a second
        // update.
        upkeep?.agentUpdate?.let { au ->
            Notice(au, actionLabel = if (upkeep.updating) "Обновляю…" else "Обновить", onAction = { if (!upkeep.updating) upkeep.update() })
        }
        AssistantEngineControls(client, assistant, models = models) {
            EngineModelChoices(models, session) { m ->
                scope.launch { runCatching { client.setModel(session, m) }.onFailure { failed = it.message } }
            }
        }
    }

    // Shown under either branch. A failure whose message is null sets this to null, so it shows
    // nothing.
    failed?.let { err ->
        AppText("Не получилось: $err", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun WebPage(client: HappierClient) {
    val browserUrl by client.browserPreviewUrl.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The agent's private browser, mirrored live — the single live view the agent drives via
        // .happierino/out/AGENT_BROWSER.md (the mirror backend relaunches it onto the iframe).
        if (browserUrl != null) AssistantBrowserPane(client)
        SettingsField {
            // A null URL shows as an empty field. Every keystroke passes the text as it stands, so
            // a cleared field sends the empty string rather than null.
            AppTextField(value = browserUrl ?: "", onValueChange = { client.setBrowserPreview(it) }, placeholder = "https://…", modifier = Modifier.fillMaxWidth(), singleLine = true)
        }
        // Only this passes null, the value for which the browser pane above is not drawn.
        SettingsField(Modifier.clickable { client.setBrowserPreview(null) }) {
            SettingsText("Закрыть")
        }
    }
}
