package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.Flow

/** Maps every value of [source] to [Unit]. */
class ChatControllerSpecialMapFlow(
    private val source: Flow<Unit>,
) : Flow<Unit> {
    /**
     * Each collect call collects [source] again, so every collector gets its own run of the
     * upstream.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Unit>) {
        source.collect(ChatControllerSpecialMapCollector(collector))
    }
}
