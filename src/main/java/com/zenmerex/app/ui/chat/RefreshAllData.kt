package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Refreshes all data of the client. */
private suspend fun refreshAllData(client: HappierClient) {
    // Exceptions from the refresh are not caught here and reach the caller.
    client.refreshAll()
}
