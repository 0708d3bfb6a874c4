/*
 * When invoked, writes one captured assistant into a shared Compose MutableState, so composables
 * reading that state recompose with it.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants

internal class AssistantRightsAction(
    private val assistant: Assistants.Assistant,
    private val assistantRights: MutableState<Assistants.Assistant?>,
) : () -> Unit {
    override fun invoke() {
        assistantRights.value = assistant
    }
}
