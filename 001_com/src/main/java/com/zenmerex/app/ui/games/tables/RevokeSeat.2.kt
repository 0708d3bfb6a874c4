package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

suspend fun revokeSeat(client: HappierClient, id: String, seat: Int, inviting: MutableState<Int>) {
    // A failed revoke is ignored.
    runCatching { TablePlay.revoke(client, id, seat) }
    // Runs on both paths, so inviting holds this seat even after a failed revoke.
    inviting.value = seat
}
