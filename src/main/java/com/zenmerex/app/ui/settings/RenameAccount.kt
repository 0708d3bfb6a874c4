/*
 * Passes the new name straight to the store's rename for the given account.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/** Renames a connected account. */
suspend fun renameAccount(store: AccountsStore, account: ConnectedAccount, name: String) {
    store.rename(account, name)
}
