package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Revoke a seat, then hand off to inviting whether or not the revoke worked. */
internal suspend fun revokeSeatAndInvite(
    client: HappierClient,
    id: String,
    seat: Int,
    onInvite: () -> Unit,
) {
    // Any revoke failure is swallowed, so onInvite always runs afterwards.
    runCatching { TablePlay.revoke(client, id, seat) }
    onInvite()
}
