package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTalk
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Waits until the mic is `Unavailable` with a remedy to offer, then expands
 * the live talk so the remedy has somewhere to show.
 *
 * Checks `_current` again because the failure can arrive after the talk is no
 * longer the current one, and skips expanding while `away()`.
 */
internal suspend fun LiveTalks.expandOnRemedy(live: LiveTalks.Live) {
    // Combine rechecks whenever either flow emits, so phase and remedy may arrive in any order.
    combine(live.talk.phase, live.talk.remedy) { phase, remedy ->
        phase == MachineTalk.Phase.Unavailable && remedy != null
    }.first { it }
    if (_current.value === live && !away()) live.expanded.value = true
}
