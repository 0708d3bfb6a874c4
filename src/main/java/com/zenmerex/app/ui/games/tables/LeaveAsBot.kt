/*
 * Gives the player's seat to a bot by applying a leave change to the table through
 * TablePlay.change.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Покинуть место, передав его боту. */
private suspend fun leaveAsBot(client: HappierClient, id: String, me: Int?) {
    TablePlay.change(client, id) {
        // The seat index me must be non-null, or !! throws. The current wall-clock milliseconds
        // are passed as the leave time.
        it.leave(me!!, JsonObject(mapOf("kind" to JsonPrimitive("bot"))), System.currentTimeMillis())
    }
}
