package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.core.model.effortOptionFor
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.effortGroupTitle
import com.zenmerex.app.ui.chat.effortName
import com.zenmerex.app.ui.chat.russianDescription
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.launch

@Composable
private fun ModelPage(client: HappierClient, a: Assistants.Assistant, controller: ChatController) {
    val scope = rememberCoroutineScope()
    var failed by remember { mutableStateOf<String?>(null) }
    // Nothing is drawn while the controller has no session, and every action below relies on that
    // session's id.
    val session = controller.session ?: return
    val models = controller.models

    // Runs a change against the current session and keeps the error text, if any.
    fun act(block: suspend (HappierClient, String) -> Unit) {
        // Each new attempt clears the last error, so only the latest failure's message is kept. It
        // stays null when the exception has no message.
        failed = null
        scope.launch {
            runCatching { block(client, session.id) }.onFailure { failed = it.message }
        }
    }

    // The sheet's agent, permission and expand events are ignored on this page, so only model,
    // effort and mode changes reach the client.
    ModelSheet(
        session = session,
        models = models,
        onAgent = { _: AgentKind -> },
        onModel = { m: String? -> act { c, id -> c.setModel(id, m) } },
        onEffort = { e: String? -> act { c, id -> c.setEffort(id, e) } },
        onPermission = { _: String -> },
        onMode = { m: String -> act { c, id -> c.setMode(id, m) } },
        onExpanded = { _: Boolean -> },
    )

    SectionCard {
        // "default" stands for no chosen model, so the effort lookup gets none.
        val effort = effortOptionFor(models, session.currentModelId?.takeIf { it != "default" })
        // The row is hidden when the current model offers no effort choices.
        if (effort != null && effort.choices.isNotEmpty()) {
            // The "Авто" entry comes first and stands for a null effort. A blank stored effort
            // also selects it.
            PickerRow(
                effortGroupTitle(effort.name),
                listOf(Option(null, "Авто")) + effort.choices.map {
                    Option(it.value, effortName(it.value, it.name), russianDescription(it.description))
                },
                session.effort?.takeIf { it.isNotBlank() },
                leading = Icons.Outlined.Psychology,
                hue = Hue.Violet,
            ) { e: String? -> act { c, id -> c.setEffort(id, e) } }
        }
        // Claude gets a plan switch tied to the "plan" permission mode instead of a mode picker.
        // Other agents get the picker only if they list modes.
        if (session.agent == AgentKind.Claude) {
            SwitchRow(
                "Сначала план",
                checked = session.permissionMode == "plan",
                leading = Icons.Outlined.Checklist,
                hue = Hue.Blue,
            ) { on: Boolean -> act { c, id -> c.setPlanMode(id, on) } }
        } else if (session.modes.isNotEmpty()) {
            // With no current mode, "default" is shown as selected.
            PickerRow(
                "Режим",
                session.modes.map { Option(it.id, it.name, it.description) },
                session.currentModeId ?: "default",
                leading = Icons.Outlined.Tune,
                hue = Hue.Blue,
            ) { m: String -> act { c, id -> c.setMode(id, m) } }
        }
        if (Subagents.supported(session.agent)) {
            SwitchRow(
                "Помощники",
                Subagents.subtitle(session.agent),
                Subagents.allowed(session),
                Icons.Outlined.Hub,
                hue = Hue.Leaf,
            ) { on: Boolean -> act { c, id -> c.setSubagents(id, on) } }
        }
    }
}

@Composable
private fun RightsPage(client: HappierClient, a: Assistants.Assistant, controller: ChatController) {
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf<String?>(null) }
    val session = controller.session
    val key = session?.id
    val mode = a.answerMode

    // Without a session, only the answer mode picker appears, and its choices are not sent.
    SectionCard {
        if (session != null) {
            PermissionPicker(session.permissionMode) { p: String ->
                note = null
                scope.launch {
                    runCatching { client.setPermissionMode(session.id, p) }.onFailure { note = it.message }
                }
            }
        }
        AnswerModePicker(mode) { want: Assistants.AnswerMode ->
            // Only a real change for a known session is sent.
            if (key != null && want != mode) {
                scope.launch {
                    runCatching { client.setAnswerMode(key, want) }.onFailure { note = it.message }
                }
            }
        }
    }
}
