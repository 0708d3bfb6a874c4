package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Hue

/** Why read-aloud can't attach right now. */
fun voiceUnavailable(controller: ChatController?, online: Boolean): String? =
    when {
        controller == null -> "Нет чата с ассистентом"
        // Checked before the online test, so an app that can't read aloud reports that even when
        // the computer is offline. The null check above lets this line read speakerState without a
        // null guard.
        controller.speakerState == null -> "Это приложение пока не читает ответы вслух — включите на компьютере или телефоне Android"
        !online -> "Компьютер ассистента не в сети"
        else -> null
    }

/**
 * Sheet offering ways to restart the assistant's conversation.
 */
@Composable
fun AssistantRestartSheet(
    client: HappierClient,
    state: AssistantSettingsState,
    onDismiss: () -> Unit,
) {
    // Collected so the sheet recomposes when session or machine records change.
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    // Prefer the live session record over the one the settings state was built from.
    val fresh = sessions[state.assistant.session.id] ?: state.assistant.session
    val session = fresh
    val name = state.assistant.name
    // A machine missing from the map counts as offline.
    val online = machines[session.machineId]?.active ?: false
    val scope = rememberCoroutineScope()
    val said = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    val resetting = remember { mutableStateOf(false) }
    // Offline takes precedence, so restartBlocker is only consulted while the assistant's computer
    // is online.
    val blocker = if (!online) "компьютер ассистента не в сети" else AssistantMemorySettings.restartBlocker(session)
    // Null when the refresh log is empty.
    val last = ContextRefresh.log(session).firstOrNull()
    val waiting = AssistantMemorySettings.waiting(session)
    // The dismiss lambda is remembered per state and onDismiss, and it resets the asking and
    // resetting flags through restartSheetReset.
    AdaptiveSheet(
        onDismiss = remember(state, onDismiss) { { restartSheetReset(state, onDismiss, asking, resetting) } },
    ) {
        restartSheetContent(name, blocker, state, scope, client, session, last, online, waiting, said, asking, resetting, this)
    }
}

/**
 * One restart choice on a card, optionally asking for confirmation before acting.
 */
@Composable
private fun RestartOption(
    icon: ImageVector,
    hue: Hue,
    title: String,
    text: String,
    button: String,
    kind: ButtonKind,
    busy: Boolean,
    enabled: Boolean,
    confirm: String? = null,
    onClick: () -> Unit,
) {
    // Whether the confirmation prompt is currently shown.
    val asked = remember { mutableStateOf(false) }
    CardSurface(Modifier.fillMaxWidth()) {
        restartOptionContent(busy, confirm, button, onClick, kind, enabled, icon, hue, title, text, asked)
    }
}
