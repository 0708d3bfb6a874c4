/*
 * Refreshes the client's own grants after a win.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Победил — обновить свои назначения. */
private suspend fun refreshGrantsIfWon(won: Boolean, client: HappierClient) {
    // Skipped in preview mode; refresh errors are swallowed.
    if (won && !client.isPreview) runCatching { client.grants.refreshOwn() }
}
