package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantSandbox

/**
 * The sandbox gate's state for one machine bundled into one value, so an
 * assistant screen can pass it along.
 */
class AssistantSandboxState(
    val machineId: String,
    val status: AssistantSandbox.Status?,
    val online: Boolean,
    val checking: Boolean,
    val recheck: () -> Unit,
    signIn: MutableState<Boolean>,
) {
    /** True unless a known status says the sandbox is off. */
    val on: Boolean get() = status?.on != false
    /**
     * Delegates to the caller's MutableState, so opening or closing sign-in here writes straight
     * through to shared state.
     */
    var signInOpen by signIn
}
