package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * Ends this surface's live talk when the screen leaves the composition.
 * The [host] match keeps a disposal from ending a talk another host owns.
 */
class LiveTalkDisposer(
    private val talks: LiveTalks,
    private val host: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // Matching is by reference. If there is no current talk, another host owns it, or it has
        // no controller, nothing ends.
        talks.current.value
            ?.takeIf { it.host === host }
            ?.controller
            ?.endTalk()
    }
}
