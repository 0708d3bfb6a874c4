package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient

/**
 * Run one sign-in attempt: adopt the sandbox sign-in profile and restart this agent when it can be restarted,
 * then note the outcome.
 */
internal suspend fun sandboxSignInAttempt(
    machineId: String,
    machines: State<Map<String, MachineInfo>>,
    client: HappierClient,
    agentId: String,
    session: SessionInfo,
    note: MutableState<String?>,
) {
    // Null when the machine is unknown or has no host. listOfNotNull then leaves only the fixed
    // prefix in the label.
    val host = machines.value[machineId]?.host
    // A failed adopt must not stop the restart.
    runCatching {
        // If agentId has no subscription, !! throws inside runCatching, so adoption is skipped
        // without aborting the attempt.
        client.accounts.adoptSignedIn(
            AccountService.subscriptionOf(agentId)!!,
            ConnectedAccounts.sandboxLoginProfileId(machineId),
            listOfNotNull("Клетка", host).joinToString(" · "),
            false,
        )
    }
    // False both when the session cannot restart and when restart throws, so the note is always
    // set.
    val restarted =
        runCatching {
            when {
                !AssistantMemorySettings.canRestart(session) -> false
                else -> {
                    AssistantMemorySettings.restart(client, session.id)
                    true
                }
            }
        }.getOrDefault(false)
    note.value = AssistantSandbox.afterSignIn(restarted)
}
