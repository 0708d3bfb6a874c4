package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/**
 * Finishes a Codex sign-in for [device], passing [reconnect] along when reconnecting, and returns
 * the resulting account.
 */
suspend fun finishCodexAccount(
    store: AccountsStore,
    device: AccountsStore.CodexDevice,
    latestLabel: () -> String,
    latestWatch: () -> Boolean,
    reconnect: ConnectedAccount?,
): ConnectedAccount = store.finishCodex(device, latestLabel, latestWatch, reconnect)
