/*
 * Revokes a seat through TablePlay: one overload returns the resulting change, the other drops it
 * and marks the seat in the caller's inviting state.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient
import androidx.compose.runtime.MutableState

/** Revoke a seat without removing the place. */
internal suspend fun revokeSeat(client: HappierClient, id: String, seat: Int): TableItem.Change =
    TablePlay.revoke(client, id, seat)

/** Отозвать приглашение на место. */
suspend fun revokeSeat(client: HappierClient, id: String, seat: Int, inviting: MutableState<Int?>) {
    // Any exception from the revoke is caught and discarded.
    runCatching { TablePlay.revoke(client, id, seat) }
    // Set even when the revoke failed, so inviting continues regardless.
    inviting.value = seat
}
