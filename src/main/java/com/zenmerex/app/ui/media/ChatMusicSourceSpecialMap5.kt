/*
 * Turns a flow of nullable SessionInfo values, like the one ChatMusicSourceSpecialMap4 produces,
 * into a Unit flow through ChatMusicSourceSpecialMap5Collector.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.SessionInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceSpecialMap5(
    private val flow: Flow<SessionInfo?>
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(ChatMusicSourceSpecialMap5Collector(collector))
    }
}
