package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/**
 * Each call builds a fresh HoldDecisionAction for the given hold and decision, and passes h.key to
 * runInboxAction along with the shared busy and error states.
 */
internal class HoldDecisionHandler(
    private val client: HappierClient,
    private val session: SessionInfo,
    private val feed: InboxFeed,
    private val scope: CoroutineScope,
    private val busy: MutableState<String>,
    private val error: MutableState<String>,
) : (PeerHolds.Hold, Boolean) -> Unit {
    override fun invoke(h: PeerHolds.Hold, approve: Boolean) = runInboxAction(
        scope, busy, error, h.key,
        HoldDecisionAction(client, session, h, approve, feed),
    )
}
