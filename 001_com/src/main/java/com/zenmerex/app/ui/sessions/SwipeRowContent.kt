/*
 * Renders one inbox feed item as a row that can optionally be wrapped in a swipe-to-dismiss box.
 * The row looks up the item's session by its sessionId and remembers an open action. When swiping
 * is enabled, a remembered confirm callback acts on the feed and decides whether the box accepts
 * the swiped value.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject

private class SwipeRowContent(
    private val swipe: Boolean,
    private val feed: InboxFeed,
    private val item: InboxFeed.Item,
    private val sessions: Map<String, SessionInfo>,
    private val settings: JsonObject?,
    private val myId: String?,
    private val names: Map<String, String>,
    private val onOpen: (InboxFeed.Item) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Built once so both branches show the same row; the swipe branch hands it to
        // swipeContent.
        val innerRow: @Composable () -> Unit = {
            val open = androidx.compose.runtime.remember(onOpen, item, feed) {
                openItemAction(onOpen, item, feed)
            }
            FeedRow(item, sessions[item.sessionId], settings, myId, names, open)
        }
        if (!swipe) {
            innerRow()
        } else {
            // Swipe right marks the item read, swipe left snoozes it for one hour.
            val confirm = androidx.compose.runtime.remember(feed, item) {
                { value: SwipeToDismissBoxValue ->
                    when (value) {
                        // Returning true lets the box settle at the swiped value after the feed
                        // has been updated.
                        SwipeToDismissBoxValue.StartToEnd -> {
                            feed.markRead(item.id)
                            true
                        }
                        SwipeToDismissBoxValue.EndToStart -> {
                            // The duration is in milliseconds: 60 × 60 × 1000 = 3600000.
                            feed.snooze(item.id, 3600000L)
                            true
                        }
                        else -> false
                    }
                }
            }
            // The confirm lambda is keyed on feed and item, so this state always acts on the item
            // currently shown.
            val state = rememberSwipeToDismissBoxState(confirmValueChange = confirm)
            SwipeToDismissBox(
                state = state,
                backgroundContent = { swipeBackground(state) },
                content = swipeContent(innerRow),
            )
        }
    }
}
