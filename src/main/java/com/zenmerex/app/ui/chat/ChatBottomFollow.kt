package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The chat's bottom-follow state: whether the newest message (item 0) should
 * be held in view, and the requests that scroll it there.
 */
@Stable
public class ChatBottomFollow(private val list: LazyListState) {

    /**
     * Whether the newest message should be held in view. Read by [request]
     * and set by [jump].
     */
    public var following: Boolean by mutableStateOf(true)

    /**
     * A send that arrived before the list was ready.
     */
    internal var submittedBeforeReady: Boolean = false

    /**
     * Bumped by [jump] so each jump is observable even when [following]
     * was already true.
     */
    internal var jumpGeneration: Int by mutableIntStateOf(0)
        /**
         * Only jump() advances the count.
         */
        private set

    /**
     * Jump to the newest message now, and hold it there.
     */
    public fun jump() {
        // Set before request(), which scrolls only while following is true; in the other order a
        // reader who had scrolled away would not be brought back.
        following = true
        // Bumped even when following was already true, so every jump changes observable state.
        jumpGeneration++
        request()
    }

    /**
     * Hold the newest message in view, if following is still what the user
     * wants.
     *
     * Only ever under `if (following)` - this must never scroll a reader who
     * has scrolled away, which is why it is its own function rather than a
     * call to [jump].
     */
    internal fun request() {
        // Item 0 is the newest message.
        if (following) list.requestScrollToItem(index = 0)
    }
}
