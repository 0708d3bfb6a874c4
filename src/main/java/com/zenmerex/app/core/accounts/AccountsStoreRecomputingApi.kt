package com.zenmerex.app.core.accounts

import kotlinx.serialization.json.JsonObject

class AccountsStoreRecomputingApi(
    private val relay: AccountsStore.Api,
    private val store: AccountsStore,
) : AccountsStore.Api by relay {
    /** Profile refreshes and settings updates recompute the store state once the relay call returns. */
    override suspend fun refreshProfile() {
        // If the relay call throws, the recompute is skipped and the exception reaches the caller.
        relay.refreshProfile()
        store.recompute()
    }
    override suspend fun updateSettings(transform: (JsonObject) -> JsonObject) {
        relay.updateSettings(transform)
        store.recompute()
    }
}
