package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentSignIn
import com.zenmerex.app.core.sync.HappierClient

/**
 * Whether the computer [machineId] can run an agent sign-in (asked with `capabilities.detect`).
 * False only when the computer answers that it offers none; when it cannot tell, the sign-in page
 * itself reports what is missing.
 */
suspend fun signInSupported(client: HappierClient, machineId: String): Boolean =
    AgentSignIn.supported(AgentInstall.calls(client, machineId)) != false
