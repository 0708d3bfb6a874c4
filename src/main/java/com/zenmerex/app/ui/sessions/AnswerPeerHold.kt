package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient

/**
 * Принимает/отклоняет удержанное сообщение [PeerHolds.Hold] и отмечает его в ленте
 * как решённое.
 */
internal suspend fun answerPeerHold(client: HappierClient, s: SessionInfo, h: PeerHolds.Hold, approve: Boolean, feed: InboxFeed) {
    // Answered first, so a failure leaves the feed untouched.
    answerHeld(client, s.id, h.key, approve)
    // The "peer:" prefix sets holds apart from permission ids.
    feed.resolve(s.id, "peer:${h.key}", if (approve) "Принято" else "Отклонено")
}
