/*
 * Narrows a flow of SessionInfo maps to the session stored under the source's chat id. The paired
 * collector emits null when that id is missing.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.SessionInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceSpecialMap4(
    private val flow: Flow<Map<String, SessionInfo>>,
    private val source: ChatMusicSource
) : Flow<SessionInfo?> {
    override suspend fun collect(collector: FlowCollector<SessionInfo?>) {
        flow.collect(ChatMusicSourceSpecialMap4Collector(collector, source))
    }
}
