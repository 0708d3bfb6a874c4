/*
 * Wraps an upstream flow of string-keyed RawMessage maps as a Flow of the same type, passing each
 * collection through ChatMusicSourceSpecialMap2Collector.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.RawMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceSpecialMap2(
    private val flow: Flow<Map<String, RawMessage>>
) : Flow<Map<String, RawMessage>> {
    override suspend fun collect(collector: FlowCollector<Map<String, RawMessage>>) {
        flow.collect(ChatMusicSourceSpecialMap2Collector(collector))
    }
}
