/*
 * Suspends while TablePlay joins the given table, and turns any failure into a connection notice
 * instead of throwing.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

suspend fun joinTable(client: HappierClient, table: TableItem, notice: MutableState<String>, sitting: MutableState<Boolean>) {
    if (runCatching { TablePlay.join(client, table) }.exceptionOrNull() != null) {
        notice.value = "Не получилось сесть — проверьте связь"
    }
    // Runs after success and failure alike, so the seating flag is always cleared.
    sitting.value = false
}
