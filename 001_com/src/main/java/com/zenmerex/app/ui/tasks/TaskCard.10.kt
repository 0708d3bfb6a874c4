package com.zenmerex.app.ui.tasks

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler of the task agents hold; ignored while a previous request is still running.
private fun taskAgentsHoldOnClick(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    client: HappierClient,
    chats: List<HappierChat>,
    held: Boolean,
    saidNode: androidx.compose.runtime.MutableState<String?>,
) {
    if (!busy.value) {
        busy.value = true
        scope.launch {
            try {
                if (held)
                    chats.forEach {
                        // runCatching keeps one failed send from skipping the remaining chats.
                        runCatching { client.sendMessage(it.sessionId, "#hint: /resume") }
                    }
                else
                    chats.forEach {
                        runCatching { client.sendMessage(it.sessionId, "#hint: /pause") }
                    }
                // Set even when every send failed.
                saidNode.value = if (held) "resuming" else "holding off"
            } finally {
                // Cleared in finally so a thrown or cancelled request never leaves the button
                // stuck busy.
                busy.value = false
            }
        }
    }
}
