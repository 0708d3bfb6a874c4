package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Marks the place [seat] of the table [id] free. */
internal suspend fun placeSheetFree(client: HappierClient, id: String, seat: Int) =
    TablePlay.freePlace(client, id, seat)
