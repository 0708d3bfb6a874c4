package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantSandbox

/**
 * Estado del sandbox para el panel de perfil.
 */
class AssistantSandboxState(
    val machineId: String,
    val status: AssistantSandbox.Status?,
    val online: Boolean,
    val recheck: () -> Unit,
    signIn: MutableState<Boolean>,
) {
    /** true salvo que el estado indique que el sandbox está apagado (también sin estado). */
    val on: Boolean get() = status?.on != false
    /** Si la hoja de inicio de sesión está abierta. */
    var signInOpen by signIn
}
