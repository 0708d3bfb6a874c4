package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.first

/**
 * Once the talk is over, stop the whole-screen presentation. A failure while
 * stopping is swallowed.
 */
internal suspend fun LiveTalks.stopWhenOver(live: LiveTalks.Live) {
    // The emitted phase is ignored; over(live) is rechecked on each emission.
    live.talk.phase.first { over(live) }
    runCatching { wholeScreen?.stop() }
}
