/*
 * Turns an upstream flow of RawMessage maps into a Flow of Unit signals by handing each collection
 * to ChatMusicSourceSpecialMap3Collector.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.RawMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceSpecialMap3(
    private val flow: Flow<Map<String, RawMessage>>
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(ChatMusicSourceSpecialMap3Collector(collector))
    }
}
