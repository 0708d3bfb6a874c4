package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps one held talk, for the conversation screen.
 */
interface TalkKeeper {
    /** Whether a talk is held. */
    val holding: StateFlow<Boolean>
    /** Tries to hold the talk for this conversation; false when it cannot. */
    fun began(live: LiveTalks.Live): Boolean
    /** Lets go of the held talk. */
    fun ended()
    /** The screen leaves the conversation; false by default. */
    fun away(): Boolean = false
    /** The talk screen's whole-screen mode, if any. */
    val wholeScreen: WholeScreen? get() = null
}
