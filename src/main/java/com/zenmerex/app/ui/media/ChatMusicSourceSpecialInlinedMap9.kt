package com.zenmerex.app.ui.media

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits [Unit] for every value of [upstream]. */
class ChatMusicSourceSpecialInlinedMap9(private val upstream: Flow<Any?>) : Flow<Unit> {
   /**
    * Each upstream value, null included, becomes one Unit; upstream waits on each emit.
    */
   override suspend fun collect(collector: FlowCollector<Unit>) {
      upstream.collect { collector.emit(Unit) }
   }
}
