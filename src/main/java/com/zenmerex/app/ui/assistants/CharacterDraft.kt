package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantTitles
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Editable copy of an assistant's character brief. Saving goes through
 * [AssistantTitles.setCharacter]; a failure is turned into a readable [error].
 */
@Stable
class CharacterDraft(
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val onSaved: () -> Unit,
) {
    /** The brief being edited, or null when not editing. */
    var text: String? by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
    var saved by mutableStateOf(false)
        private set

    /** The brief editing started from, so it can tell whether anything was written. */
    var base: String by mutableStateOf("")
        private set
    lateinit var a: Assistants.Assistant

    /** Whether the text is non-blank and differs from the brief editing started from. */
    val changed: Boolean
        get() = text?.let { it.isNotBlank() && it.trim() != base.trim() } ?: false

    /**
     * Clears the outcome of any earlier edit; [base] fixes what [changed] compares against.
     */
    fun start(current: String) {
        base = current
        text = current
        error = null
        saved = false
    }

    fun edit(t: String) { text = t }

    fun cancel() {
        // Ignored while a save runs, so the open text is not dropped under an in-flight save.
        if (busy) return
        text = null
        error = null
    }

    fun save() {
        val t = text ?: return
        // A second tap while saving is ignored instead of sending the brief twice.
        if (busy) return
        // Copies [a] before launching, so the save targets the assistant chosen at tap time even
        // if [a] is reassigned meanwhile; [a] must be set before this or it throws.
        val who = a
        busy = true
        scope.launch {
            runCatching {
                AssistantTitles.setCharacter(client, who, t)
            }.onSuccess {
                saved = true
                text = null
                onSaved()
            }.onFailure {
                error = "Не сохранилось: " +
                    if (it is HappierClient.FileChangedException) {
                        "ассистент изменил инструкции, пока вы писали — откройте ещё раз"
                    } else {
                        ErrorText.of(it, "компьютер не ответил")
                    }
            }
            busy = false
        }
    }
}
