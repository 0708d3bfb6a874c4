package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow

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

/**
 * Keeps the chat list following its bottom edge, where item 0 with offset under 40 counts as the
 * bottom.
 */
@Composable
fun rememberChatBottomFollow(
    list: LazyListState,
    sessionKey: Any?,
    content: Any?,
    pending: Set<String>,
    ownRows: Map<String, Long>,
    latestSeq: Long,
    enabled: Boolean = true,
): ChatBottomFollow {
    val follow = remember(list, sessionKey) { ChatBottomFollow(list) }
    val submissions = remember(follow) { ChatSubmissions() }
    LaunchedEffect(follow, enabled) {
        if (!enabled) return@LaunchedEffect
        var scrolling = false
        var previousLayout: ChatViewport? = null
        var lastNonRestingOffset = 0f
        var observedJump = follow.jumpGeneration
        snapshotFlow {
            val layout = list.layoutInfo
            ScrollObservation(
                scrolling = list.isScrollInProgress,
                nearBottom = list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset < 40,
                offset = list.firstVisibleItemScrollOffset,
                layout = ChatViewport(
                    width = layout.viewportSize.width,
                    height = layout.viewportSize.height,
                    beforePadding = layout.beforeContentPadding,
                    afterPadding = layout.afterContentPadding,
                    count = layout.totalItemsCount,
                    rows = layout.visibleItemsInfo.map { item ->
                        VisibleChatRow(item.key, item.offset + item.size)
                    },
                ),
                generation = follow.jumpGeneration,
            )
        }.collect { observation ->
            if (observation.generation != observedJump) {
                // After a jump, drop the old layout so the jump itself is not read as growth or
                // scrolling away.
                observedJump = observation.generation
                previousLayout = null
                lastNonRestingOffset = 0f
            }
            val previous = previousLayout
            val layout = observation.layout
            val sameLayout = previous != null &&
                previous.width == layout.width &&
                previous.height == layout.height &&
                previous.beforePadding == layout.beforePadding &&
                previous.afterPadding == layout.afterPadding
            // Growth is measured only when size and padding are unchanged, so a resize never
            // counts as content growth.
            val growth = if (!sameLayout || previous == null) {
                null
            } else {
                // Uses the first old row still visible, e.g. its bottom moving from 500 to 560
                // gives 60.
                previous.rows.firstNotNullOfOrNull { old ->
                    layout.rows.find { row -> row.key == old.key }?.let { current ->
                        current.bottom - old.bottom
                    }
                }
            }
            if (observation.nearBottom) {
                lastNonRestingOffset = observation.offset.toFloat()
                if (observation.scrolling && growth != null && growth > 0f) {
                    follow.following = true
                }
            } else if (follow.following && sameLayout && previous != null) {
                if (growth != null) {
                    // Offset caused by growing content is subtracted and floored at 0, so only
                    // user drift ends following.
                    lastNonRestingOffset = (lastNonRestingOffset - growth).coerceAtLeast(0f)
                }
                // No shared row with an unchanged count means the view moved, not that content
                // grew.
                val layoutJump = growth == null &&
                    previous.count > 0 &&
                    previous.count == layout.count
                if (lastNonRestingOffset >= 40f || layoutJump) follow.following = false
            }
            previousLayout = layout

            if (observation.scrolling) {
                scrolling = true
            } else if (scrolling) {
                scrolling = false
                if (observation.nearBottom) follow.following = true
                if (follow.following) follow.request()
            }
        }
    }
    LaunchedEffect(follow, pending, ownRows, latestSeq, enabled) {
        if (submissions.added(pending, ownRows, latestSeq, enabled)) {
            // A submission made while disabled is kept and triggers the jump once enabled.
            follow.submittedBeforeReady = true
        }
        if (enabled && follow.submittedBeforeReady) {
            follow.submittedBeforeReady = false
            follow.jump()
        }
    }
    LaunchedEffect(follow, content, enabled) {
        if (enabled) follow.request()
    }
    LaunchedEffect(follow, enabled) {
        if (!enabled) return@LaunchedEffect
        snapshotFlow {
            val layout = list.layoutInfo
            listOf(layout.viewportSize.height, layout.beforeContentPadding, layout.afterContentPadding)
        }.collect { if (!list.isScrollInProgress) follow.request() }
    }
    return follow
}
