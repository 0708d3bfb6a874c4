package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.ChatHold
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.RowDivider
import kotlinx.coroutines.launch

// --- Управление рабочими агентами задачи ---------------------------------
/**
 * Поставить на паузу / продолжить рабочих агентов задачи.
 */
@Composable
private fun TaskAgentsHold(client: HappierClient, task: TaskItem, sessions: Map<String, SessionInfo>) {
    if (task.isClosed) return
    // Several runs can point at the same session; distinctBy keeps each chat from being held or
    // resumed twice.
    val chats = task.runs.mapNotNull { sessions[it.sessionId] }
        .filter { it.archivedAt == null && Assistants.isWork(it) }
        .distinctBy { it.id }
    if (chats.isEmpty()) return
    // One held chat is enough to show resume, so a mixed set is resumed as a whole.
    val held = chats.any { ChatHold.of(it.metadata) != null }
    val scope = rememberCoroutineScope()
    // Keyed on task.id so busy and error state reset when the card shows another task.
    var busy by remember(task.id) { mutableStateOf(false) }
    var said by remember(task.id) { mutableStateOf<String?>(null) }
    RowDivider()
    ActionRow(
        label = if (busy) "Подождите…" else if (held) "Продолжить" else "Поставить на паузу",
        icon = if (held) Icons.Outlined.PlayArrow else Icons.Outlined.Pause,
        onClick = {
            scope.launch {
                busy = true; said = null
                try {
                    // Chats are handled one at a time; the first exception ends the loop, leaving
                    // later chats unchanged and showing the error below.
                    for (chat in chats) {
                        if (held) {
                            unholdChatAgent(client, chat)
                        } else {
                            holdChatAgent(client, chat)
                            RunsRegistry.fallbackStop(client, chat.id)
                        }
                    }
                } catch (e: Exception) {
                    said = e.message ?: "не удалось"
                } finally {
                    // Runs on failure too, so the label never stays on waiting.
                    busy = false
                }
            }
        },
    )
    said?.let { AppText(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}
