package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Remove the place, revoking the seat first if it was asked. */
internal suspend fun removeSeatPlace(
    asked: Boolean,
    client: HappierClient,
    id: String,
    seat: Int,
): TableItem.Change {
    // A failed revoke throws before the place is removed; only removePlace's change is returned.
    if (asked) TablePlay.revoke(client, id, seat)
    return TablePlay.removePlace(client, id, seat)
}
