/*
 * Emits one Unit for every SessionInfo value it receives, null included, so downstream sees each
 * update but not its content.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.SessionInfo

import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceSpecialMap5Collector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<SessionInfo?> {
    override suspend fun emit(value: SessionInfo?) {
        val it = value
                downstream.emit(Unit)
    }
}
