/*
 * Deletes the account through the store, then runs the dismiss callback.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/**
 * Removes an account, then calls [onDismiss].
 */
suspend fun deleteAccount(
    store: AccountsStore,
    account: ConnectedAccount,
    onDismiss: () -> Unit,
) {
    store.delete(account)
    // Reached only if the delete returns without throwing.
    onDismiss()
}
