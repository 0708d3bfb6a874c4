/*
 * Records the account's choice, not the account object, as the default for the given agent id.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/** Makes [account] this agent's default. */
suspend fun setDefaultAccount(store: AccountsStore, agentId: String, account: ConnectedAccount) {
    store.setDefault(agentId, account.choice)
}
