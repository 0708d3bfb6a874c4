/*
 * Renders a session as a clickable page row with no avatar. Its secondary text joins the machine
 * host, the folder name and the last-activity time.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.sessions.relativeTime

class SessionRowContent(
    private val onOpenChat: (String) -> Unit,
    private val s: SessionInfo,
    private val machines: State<Map<String, MachineInfo>>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        val onClick = androidx.compose.runtime.remember(onOpenChat, s) { OpenChatSessionAction(onOpenChat, s) }
        // Titles that are empty or whitespace-only fall back to a fixed label.
        val title = if (s.title.isBlank()) "Чат" else s.title
        val machine = machines.value[s.machineId]?.host ?: s.host
        // Last segment of the session's folder path
        val path = s.path?.trimEnd('/')?.substringAfterLast('/')
        // Null parts are dropped before joining, so a session without a path shows only the host
        // and the time around one separator.
        val meta = listOfNotNull(machine, path, relativeTime(s.lastActivityAt)).joinToString(" · ")
        PageRow(onClick, title, meta) { }
    }
}
