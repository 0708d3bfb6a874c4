/*
 * Refreshes the store's auto-switch policies each time the collected flow emits a non-null JSON
 * value; null emissions do nothing.
 */
package com.zenmerex.app.core.accounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

internal class AccountsStorePolicyCollector(
    private val scope: CoroutineScope,
    private val store: AccountsStore,
) : FlowCollector<JsonElement?> {
    override suspend fun emit(value: JsonElement?) {
        // A non-null value triggers a policy refresh; failures are ignored.
        if (value != null) {
            // The refresh runs inside this emit call, not in a new coroutine, so emit suspends
            // until it finishes.
            scope.runCatching { store.refreshAutoSwitchPolicies() }
        }
    }
}
