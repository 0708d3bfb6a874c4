/*
 * Removes a place from the table with the given id by handing the work to TablePlay.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/**
 * The at position is passed through as given, with no range check here.
 */
private suspend fun removeTablePlace(
    client: HappierClient,
    id: String,
    at: Int,
): TableItem.Change =
    TablePlay.removePlace(client, id, at)
