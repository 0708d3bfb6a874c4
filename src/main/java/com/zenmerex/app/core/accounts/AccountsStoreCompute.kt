package com.zenmerex.app.core.accounts

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Combines the profiles and settings snapshots into the published state; the third input is not used. */
internal fun accountsStoreCompute(
    store: AccountsStore,
): suspend (JsonElement, JsonObject, Map<String, Boolean>) -> ConnectedAccounts.State =
    { p, s, _ -> store.compute(p, s) }
