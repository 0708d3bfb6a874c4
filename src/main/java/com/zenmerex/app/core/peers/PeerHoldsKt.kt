@file:JvmName("PeerHoldsKt")

package com.zenmerex.app.core.peers

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient

// Peer approval holds: listing pending holds, answering them over the session RPC,
// and storing peer-trust lists in chat metadata or account settings.

/** Pending peer holds read from the chat's agent state. */
val SessionInfo.peerHolds: List<PeerHolds.Hold>
    get() = PeerHolds.pending(agentState)

/**
 * Never throws: any failure, including one inside sessionRpc, is returned as Answer.Failed, with
 * fixed text when the exception has no message.
 */
suspend fun HappierClient.decidePeerHold(sessionId: String, key: String, approve: Boolean): PeerHolds.Answer =
    try {
        val control = jsonOf(
            "key" to key,
            "decision" to if (approve) "approve" else "deny",
        )
        PeerHolds.answerOf(sessionRpc(sessionId, "zenmerex.peerHold.decide", control, 30_000L))
    } catch (e: Throwable) {
        PeerHolds.Answer.Failed(e.message ?: "Компьютер не ответил")
    }

/** Replaces the chat's peer-trust list in its metadata. */
suspend fun HappierClient.setChatPeerTrust(sessionId: String, entries: List<PeerHolds.Trust>) {
    updateMetadata(sessionId) { meta -> PeerHolds.withTrust(meta, entries) }
}

/** Replaces the account-wide peer-trust list in the account settings. */
suspend fun HappierClient.setGlobalPeerTrust(entries: List<PeerHolds.Trust>) {
    updateAccountSettings { settings -> PeerHolds.withTrust(settings, entries) }
}
