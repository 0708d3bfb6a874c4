/*
 * Adds a place to the table with the given id by handing the work to TablePlay.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient

/**
 * Only maxSeats is read from the view, and the returned Change comes straight from
 * TablePlay.addPlace.
 */
private suspend fun addTablePlace(
    client: HappierClient,
    id: String,
    v: TableView,
): TableItem.Change =
    TablePlay.addPlace(client, id, v.maxSeats)
