/*
 * Reopens a task through the client and, when asked, sends the reopen words to the owning agent's
 * chat. A failure or a task that was not closed sets error, and onDismiss runs only after a
 * successful reopen.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.ui.chat.ChatRegistry

internal suspend fun reopenTask(
    client: HappierClient,
    task: TaskItem,
    words: String,
    registry: ChatRegistry?,
    owner: Assistants.Assistant?,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    awaitAnswer: MutableState<Boolean>,
) {
    // A false result means the task was not closed, which is reported rather than treated as a
    // failure.
    runCatching { client.tasks.reopen(task.id, words) }
        .onSuccess { reopened ->
            if (!reopened) {
                error.value = "Задача уже не закрыта"
                return@onSuccess
            }
            // If asked, the words are also sent to the chat of the agent that owns the task.
            if (awaitAnswer.value && registry != null) {
                // Prefers the owner's current session and falls back to the session recorded on
                // the task.
                val chatId = owner?.session?.id ?: task.owner.sessionId
                // Empty words become null before the message is built.
                registry.forSurface(chatId).resend(reopenMessage(task, words.ifEmpty { null }))
            }
            // Runs even when no message was sent.
            onDismiss()
        }
        .onFailure { error.value = ErrorText.of(it) }
}
