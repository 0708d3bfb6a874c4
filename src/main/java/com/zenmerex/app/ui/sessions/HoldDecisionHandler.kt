package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/**
 * Each call answers the given hold with the decision, under h.key in the shared busy and error
 * states.
 */
internal class HoldDecisionHandler(
    private val client: HappierClient,
    private val session: SessionInfo,
    private val feed: InboxFeed,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
) : (PeerHolds.Hold, Boolean) -> Unit {
    override fun invoke(h: PeerHolds.Hold, approve: Boolean) = run(scope, busy, error, h.key) {
        answerPeerHold(client, session, h, approve, feed)
    }
}
