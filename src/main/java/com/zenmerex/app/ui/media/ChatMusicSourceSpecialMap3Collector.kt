/*
 * Forwards one Unit for each RawMessage map it receives and ignores what the map contains.
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.model.RawMessage

import kotlinx.coroutines.flow.FlowCollector

class ChatMusicSourceSpecialMap3Collector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<Map<String, RawMessage>> {
    override suspend fun emit(value: Map<String, RawMessage>) {
        val it = value
                // Empty maps still trigger an emission.
                downstream.emit(Unit)
    }
}
