package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Send a scheduled message of the session immediately. */
private suspend fun sendScheduledNowRequest(client: HappierClient, session: SessionInfo, s: ScheduledItem) {
    // The item is addressed by the session id plus its localId, not alone.
    client.sendScheduledNow(session.id, s.localId)
}
