package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Отозвать приглашение на место. */
private suspend fun revokeSeat(client: HappierClient, id: String, seat: Int, inviting: MutableState<Int?>) {
    // Failures are swallowed, so the next line always sets the inviting seat.
    runCatching { TablePlay.revoke(client, id, seat) }
    inviting.value = seat
}
