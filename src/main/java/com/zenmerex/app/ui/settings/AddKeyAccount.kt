package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/**
 * Saves an account using a key or token — [keyService] for a new account, or [reconnect]'s own
 * service when reconnecting — and returns the resulting account.
 */
suspend fun addKeyAccount(
    store: AccountsStore,
    reconnect: ConnectedAccount?,
    keyService: AccountService,
    key: String,
    label: String,
    watchOnly: Boolean,
): ConnectedAccount {
    // When reconnecting, the account keeps its own service and [keyService] is ignored.
    val service = reconnect?.service ?: keyService
    // [reconnect] is also passed on, and is null for a new account.
    return store.addKey(service, key, label, watchOnly, reconnect)
}
