/*
 * Wraps client.pauseUntilReset as a suspend function of the client and session id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

class PauseUntilResetAction : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(client: HappierClient, id: String) { client.pauseUntilReset(id) }
}
