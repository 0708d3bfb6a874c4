/*
 * Packages a table cancel as a suspend function value that holds the client and table until it is
 * invoked.
 */
package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Cancels the table; a failure is swallowed. */
private class GamesHomeCancelTable(
    private val client: HappierClient,
    private val t: Going.Table,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored, so the cancel runs in the calling coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { TablePlay.cancel(client, t.v.table.id) }
    }
}
