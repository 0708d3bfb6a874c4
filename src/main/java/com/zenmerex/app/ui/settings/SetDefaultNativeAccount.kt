package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccounts

/** Sets the native choice as this agent's default. */
suspend fun setDefaultNative(store: AccountsStore, agentId: String) {
    // Passes the Native choice directly, so no ConnectedAccount is needed.
    store.setDefault(agentId, ConnectedAccounts.Choice.Native)
}
