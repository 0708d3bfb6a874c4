package com.zenmerex.app.core.accounts

import kotlinx.coroutines.flow.FlowCollector

/** Publishes every computed state into the store. */
internal class AccountsStoreStateCollector(
    private val store: AccountsStore,
) : FlowCollector<ConnectedAccounts.State> {
    override suspend fun emit(value: ConnectedAccounts.State) {
        // Each emission replaces the previous state outright; the last computed state wins.
        store._state.value = value
    }
}
