/*
 * Holds Compose-observable state for changing an assistant's memory mode and for running other
 * save actions, both launched on the supplied scope. Each operation clears failed before it starts
 * and records a readable error message if its work throws. A successful mode change sets changed,
 * stores what AssistantMemorySettings.setMode returned in indexError and increments retry.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Stable
class AssistantMemoryControls(private val scope: CoroutineScope) {
    var pendingMode by mutableStateOf<Assistants.MemoryMode?>(null)
    var saving by mutableStateOf(false)
    var failed by mutableStateOf<String?>(null)
    var indexError by mutableStateOf<String?>(null)
    var state by mutableStateOf<Assistants.MemoryState?>(null)
    var changed by mutableStateOf(false)
    internal var retry by mutableIntStateOf(0)

    /**
     * True while a mode change or a save is still in flight.
     */
    val busy: Boolean get() = pendingMode != null || saving

    fun setMode(client: HappierClient, assistant: Assistants.Assistant, next: Assistants.MemoryMode) {
        pendingMode = next
        failed = null
        scope.launch {
            runCatching {
                AssistantMemorySettings.setMode(client, assistant, next)
            }.onSuccess {
                changed = true
                indexError = it
                retry++
            }.onFailure {
                failed = ErrorText.of(it, "нет связи с сервером")
            }
            // Cleared after success or failure alike, so busy drops back to false even when the
            // call throws.
            pendingMode = null
        }
    }

    fun save(block: suspend () -> Unit) {
        // Ignores a second save while one is still running.
        if (saving) return
        saving = true
        failed = null
        scope.launch {
            runCatching { block() }.onFailure {
                failed = ErrorText.of(it, "нет связи с сервером")
            }
            // Reset only after the outcome is recorded, so the next save can begin.
            saving = false
        }
    }
}
