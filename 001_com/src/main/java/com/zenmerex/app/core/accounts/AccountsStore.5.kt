package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException

class AccountsStore(private val api: Api) {

    /**
     * Turns off auto-switching on the account's automatic group. Does nothing when the group
     * cannot be read or auto-switching is already off.
     */
    private suspend fun stopGroupSwitching(service: AccountService) {
        val automatic = call { readAutoGroup(service) } ?: return
        // A missing policy or autoSwitch yields null, which is not treated as off, so the patch
        // still runs.
        val currentAutoSwitch = getBool(get(get(automatic, "policy"), "autoSwitch"))
        // Already off: avoid a redundant patch round-trip.
        if (currentAutoSwitch == false) return

        // Null is recorded while the patch is pending; false is recorded only after the call
        // returns.
        rememberAutoPolicy(service, enabled = null)
        call {
            // Sends the generation read above; a missing generation is sent as 0.
            api.patchGroup(
                service.id,
                "zenmerex-auto",
                jsonOf(
                    "policy" to jsonOf("autoSwitch" to false),
                    "expectedGeneration" to (getLong(get(automatic, "generation")) ?: 0L),
                ),
            )
        }
        rememberAutoPolicy(service, false)
    }


    /**
     * Re-syncs the automatic group after an account change. Cancellation passes through; any other
     * failure is reported as an [IllegalStateException] that keeps the sync error as its cause.
     */
    private suspend fun syncAutoGroupAfterAccountChange(agentId: String) {
        try {
            syncAutoGroup(agentId)
        } catch (error: CancellationException) {
            // This catch must stay first: CancellationException is an Exception and would
            // otherwise be wrapped.
            throw error
        } catch (error: Exception) {
            // The sync error stays in the cause chain; the message itself is one line for the user.
            throw IllegalStateException("Изменение сохранено, но очередь аккаунтов не обновилась. Проверьте связь.", error)
        }
    }
}
