package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Stops one specific subagent run by id. */
internal class StopRun(private val rid: String) :
    suspend (HappierClient, String) -> Unit {
    /**
     * The call-time id goes first and the stored rid second; swapping them targets the wrong run.
     */
    override suspend fun invoke(client: HappierClient, id: String) {
        client.stopRun(
            id,
            rid,
        )
    }
}
