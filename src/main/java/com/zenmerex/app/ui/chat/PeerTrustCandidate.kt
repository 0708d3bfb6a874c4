/*
 * Pairs a PeerHolds.Trust with its display title, optional subtitle and assistant flag.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.peers.PeerHolds

data class PeerTrustCandidate(
    val trust: PeerHolds.Trust,
    val title: String,
    val subtitle: String?,
    val assistant: Boolean,
)
