/*
 * Binds a session id and one search hit into a no-argument callback that hands both to onOpen when
 * invoked.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.sync.HappierClient

internal class OpenSearchHitAction(
    private val onOpen: (String, Long) -> Unit,
    private val sid: String,
    private val hit: HappierClient.SearchHit,
) : () -> Unit {
    /**
     * The hit's seq is read at invoke time, not when the action is built.
     */
    override fun invoke() = onOpen(this.sid, this.hit.seq)
}
