package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.SessionInfo

import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceSpecialMap4Collector(
    private val downstream: FlowCollector<SessionInfo?>,
    private val source: ChatMusicSource
) : FlowCollector<Map<String, SessionInfo>> {
    /**
     * Emits once per upstream map, even when the same session repeats; nothing here filters out
     * duplicates.
     */
    override suspend fun emit(value: Map<String, SessionInfo>) {
        val it = value
                // Session of the source's chat, or null when the map has none
                downstream.emit(it[source.chat.id])
    }
}
