/*
 * Renders an assistant as a clickable page row with its name, its session machine's host and its
 * avatar.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo

class AssistantRowContent(
    private val onOpenChat: (String) -> Unit,
    private val a: Assistants.Assistant,
    private val machines: State<Map<String, MachineInfo>>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        val onClick = androidx.compose.runtime.remember(onOpenChat, a) { OpenChatAssistantAction(onOpenChat, a) }
        val title = a.name
        // The host is looked up in the current machine map, so it is null until that session's
        // machine appears there.
        val machine = machines.value[a.session.machineId]?.host
        PageRow(onClick, title, machine) { AssistantAvatarContent(a)() }
    }
}
