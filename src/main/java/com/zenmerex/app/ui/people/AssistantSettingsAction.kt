/*
 * When invoked, stores the captured assistant in a shared nullable Compose MutableState, so
 * composables reading that state recompose with it.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants

internal class AssistantSettingsAction(
    private val assistant: Assistants.Assistant,
    private val assistantSettings: MutableState<Assistants.Assistant?>,
) : () -> Unit {
    override fun invoke() {
        assistantSettings.value = assistant
    }
}
