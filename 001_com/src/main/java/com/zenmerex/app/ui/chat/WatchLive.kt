package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Watches [live] and settles it: once the linger computed by [LiveTalks.lingerOf] has elapsed,
 * endTalk() runs - unless the bubble has been expanded meanwhile or is no longer the current one.
 * A new linger value restarts the wait.
 */
internal suspend fun CoroutineScope.watchLive(live: LiveTalks.Live, liveTalks: LiveTalks) {

    // Collapse only if this bubble is still the current one, so a newer bubble that has already
    // taken its place stays open.
    launch {
        live.talk.phase.collect { phase ->

            if (phase == MachineTalk.Phase.Ended) {

                live.expanded.value = false

                live.setCountdown(null)

                if (liveTalks._current.value === live) {

                    liveTalks.collapseCurrent()

                }
            }
        }
    }

    launch {
        live.talk.remedy.collect { remedy ->

            if (remedy != null || live.expanded.value) {

                // Collapsing stops as soon as a remedy appears or the bubble is expanded.
                live.setCollapsing(false)

            }
        }
    }

    // collectLatest cancels a pending delay when a new linger arrives, and distinctUntilChanged
    // keeps equal values from restarting it. A null linger means no timer.
    combine(live.talk.phase, live.expanded, live.talk.remedy) { phase, expanded, remedy ->
        LiveTalks.lingerOf(phase, expanded, remedy)
    }.distinctUntilChanged().collectLatest { linger ->
        if (linger != null) {
            delay(linger)
            // Check again after the wait, because the current bubble may have changed during it.
            if (liveTalks._current.value === live && !live.expanded.value) {
                live.controller.endTalk()
            }
        }
    }
}
