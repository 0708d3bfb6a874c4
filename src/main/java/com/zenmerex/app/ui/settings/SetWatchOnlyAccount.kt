/*
 * Forwards the watch-only flag, true or false, for one account straight to the store's setter.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/** Sets whether [account] is watch-only. */
suspend fun setWatchOnlyAccount(store: AccountsStore, account: ConnectedAccount, watchOnly: Boolean) {
    store.setWatchOnly(account, watchOnly)
}
