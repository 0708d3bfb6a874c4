package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.Transcript
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Paging for the chat list: loads older pages when the reader nears the oldest loaded row and
 * newer pages when they near the newest one, and keeps the reader's place when the window moves.
 */

// Rows from the oldest loaded row at which the next older page is requested.
private const val TOP_AHEAD = 3

// Backoff after a failed load: doubles from the first delay up to the cap.
private const val RETRY_FIRST_MS = 2_000L
private const val RETRY_MAX_MS = 60_000L

@Composable
fun OlderPagesAtTop(list: LazyListState, chat: String?, history: () -> Transcript, canLoad: Boolean, load: suspend () -> Unit) {
    val nearTop = remember(list) {
        derivedStateOf {
            val layout = list.layoutInfo
            // The list runs newest-first, so the oldest loaded row has the highest index; with 100
            // rows, a visible index of 96 or more counts as near the top.
            layout.visibleItemsInfo.lastOrNull()?.let { it.index >= layout.totalItemsCount - 1 - TOP_AHEAD } ?: false
        }
    }
    // The loop below outlives recompositions, so it reads the latest arguments through these
    // instead of restarting.
    val canLoad by rememberUpdatedState(canLoad)
    val history by rememberUpdatedState(history)
    val load by rememberUpdatedState(load)
    // A new chat restarts the loop and clears the failure count.
    LaunchedEffect(list, chat) {
        // A failed load is retried with backoff instead of being taken as the end of the history.
        var failed = 0
        while (true) {
            snapshotFlow { nearTop.value && canLoad }.first { it }
            val before = history()
            load()
            val after = history()
            if (after.error != null) {
                // The shift is capped at 6 so it cannot overflow; the delays run 2, 4, 8, 16, 32,
                // then 60 seconds.
                failed++
                val backoff = minOf(RETRY_FIRST_MS shl (failed - 1).coerceAtMost(6), RETRY_MAX_MS)
                // A retry comes after the backoff, or sooner if the reader leaves the top and
                // comes back.
                withTimeoutOrNull(backoff) { backAtTheTop(nearTop) }
                continue
            }
            // The same row count and oldest seq mean there is no older history to fetch.
            if (after.rows.size == before.rows.size && after.minSeq == before.minSeq) {
                // Nothing new came back: wait until the reader leaves the top and returns.
                failed = 0
                backAtTheTop(nearTop)
            } else {
                failed = 0
            }
        }
    }
}

// Rows from the newest loaded row at which the next newer page is requested.
private const val BOTTOM_AHEAD = 3

/**
 * The newer direction of the same paging: pulls newer pages while the reader is near the newest
 * loaded row, until a page brings nothing new.
 */
@Composable
fun NewerPagesAtBottom(
    list: LazyListState,
    chat: String?,
    active: Boolean,
    history: () -> Transcript,
    load: suspend () -> Unit,
) {
    val nearBottom = remember(list) {
        // An empty layout, such as before the first pass, is not taken as being at the bottom.
        derivedStateOf { list.layoutInfo.visibleItemsInfo.isNotEmpty() && list.firstVisibleItemIndex <= BOTTOM_AHEAD }
    }
    val active by rememberUpdatedState(active)
    val history by rememberUpdatedState(history)
    val load by rememberUpdatedState(load)
    LaunchedEffect(list, chat) {
        var failed = 0
        while (true) {
            // Waits while a load is still in flight.
            snapshotFlow { nearBottom.value && active && !history().loading }
                .first { it }
            val before = history()
            load()
            val after = history()
            // A result that lands after the list went inactive is dropped, and the loop waits
            // again.
            if (!active) {
                failed = 0
                continue
            }
            if (after.error != null) {
                failed++
                val backoff = minOf(RETRY_FIRST_MS shl (failed - 1).coerceAtMost(6), RETRY_MAX_MS)
                withTimeoutOrNull(backoff) { backAtTheBottom(nearBottom) }
                continue
            }
            // An unchanged newest seq means no newer page exists yet.
            if (after.maxSeq == before.maxSeq) {
                failed = 0
                backAtTheBottom(nearBottom)
            } else {
                failed = 0
            }
        }
    }
}

/**
 * Keeps the first visible item in place, by its key and offset, when the loaded window changes
 * (a new [stamp]) and the item's index shifts far from where the list stands.
 */
@Composable
fun KeepPlaceAcrossWindow(
    list: LazyListState,
    stamp: Any?,
    keys: () -> List<Any?>,
    head: () -> Int,
    skip: () -> Boolean,
) {
    // Plain arrays hold the values so that writing them never triggers recomposition.
    val place = remember(list) { arrayOfNulls<Pair<Any?, Int>>(1) }
    // Records the key and offset of the first visible item while the list scrolls.
    LaunchedEffect(list) {
        snapshotFlow {
            val index = list.firstVisibleItemIndex
            // This is null when the first visible item is not laid out.
            list.layoutInfo.visibleItemsInfo.find { it.index == index }?.key
                ?.let { it to list.firstVisibleItemScrollOffset }
        }.collect { recorded -> place[0] = recorded }
    }
    val seen = remember(list) { booleanArrayOf(false) }
    val severed = remember(list) { arrayOfNulls<Any>(1) }
    SideEffect {
        // Acts only when the stamp changed; the first composition only records it.
        if (seen[0] && severed[0] == stamp) return@SideEffect
        // The first run only records the stamp; later runs act on a changed stamp.
        val rebased = seen[0]
        seen[0] = true
        severed[0] = stamp
        if (!rebased || skip()) return@SideEffect
        val recorded = place[0] ?: return@SideEffect
        val (key, offset) = recorded
        val now = keys().indexOf(key)
        // Only jumps beyond OWN_REACH rows are corrected; smaller shifts are left to the list.
        if (now >= 0 && abs(head() + now - list.firstVisibleItemIndex) > OWN_REACH) {
            list.requestScrollToItem(head() + now, offset)
        }
    }
}

// How far the recorded item may sit from the first visible index before the list is moved to it.
private const val OWN_REACH = 50

// Rows off the newest edge that still count as reading the newest messages.
private const val NEWEST_ITEMS = 2

// How far beside the visible rows to look for a seq.
private const val SEEN_REACH = 60

/**
 * Tells the client while the reader is away from the newest rows, with the seqs in view and whether
 * the list is scrolling, and clears that when they come back or the client changes.
 */
@Composable
fun TellReadingOlder(
    client: HappierClient,
    chat: String?,
    list: LazyListState,
    away: Boolean = false,
    token: Any? = remember { Any() },
    seen: (() -> LongRange?)? = null,
) {
    // Index 0 is the newest row, so more than 2 rows off it counts as reading older messages.
    val up by remember(list) { derivedStateOf { list.firstVisibleItemIndex > NEWEST_ITEMS } }
    val reading = up || away
    val seenNow by rememberUpdatedState(seen)
    // A change in reading cancels the running collection, and the other branch clears the flag.
    LaunchedEffect(chat, reading) {
        if (chat != null && reading) {
            snapshotFlow { seenNow?.invoke() to list.isScrollInProgress }
                .collect { (range, scrolling) -> client.readingOlder(token, chat, range, scrolling) }
        } else {
            client.readingOlder(token, null)
        }
    }
    // This runs with the old client when the client changes or the list leaves composition.
    DisposableEffect(client) {
        onDispose { client.readingOlder(token, null) }
    }
}

/**
 * The seq range of the rows in view, widened by the nearest row with a seq on each side.
 * Rows without a positive seq are skipped.
 */
internal fun seenSeqs(layout: LazyListLayoutInfo, shown: List<ChatItem>, head: Int): LongRange? {
    // With head 1, visible indices 1..5 become rows 0..4 of shown.
    val rows = layout.visibleItemsInfo
        .map { it.index - head }
        .filter { it in shown.indices }
    if (rows.isEmpty()) return null
    val inView = rows.min()..rows.max()
    val fromScreen = inView.mapNotNull { seqAt(shown, it) }
    // With rows 10..14 in view and row 8 the nearest earlier row with a seq, the range reaches
    // down to row 8's seq.
    val beside = listOfNotNull(
        (inView.first - 1 downTo max(0, inView.first - SEEN_REACH)).firstNotNullOfOrNull { seqAt(shown, it) },
        (inView.last + 1..minOf(shown.lastIndex, inView.last + SEEN_REACH)).firstNotNullOfOrNull { seqAt(shown, it) },
    )
    val all = fromScreen + beside
    if (all.isEmpty()) return null
    return all.min()..all.max()
}

/**
 * The chat list's state, without prefetching.
 */
@Composable
fun chatListState(): LazyListState = rememberLazyListState(prefetchStrategy = NoPrefetch)

/**
 * Waits until the reader leaves the top and then reaches it again.
 */
internal suspend fun backAtTheTop(nearTop: State<Boolean>) {
    // Both waits are needed, so a reader who stays at the edge triggers no further load.
    snapshotFlow { nearTop.value }.first { !it }
    snapshotFlow { nearTop.value }.first { it }
}

internal suspend fun backAtTheBottom(nearBottom: State<Boolean>) {
    snapshotFlow { nearBottom.value }.first { !it }
    snapshotFlow { nearBottom.value }.first { it }
}

private fun seqAt(shown: List<ChatItem>, i: Int): Long? = when (val item = shown[i]) {
    is ChatItem.User -> item.seq
    is ChatItem.AgentText -> item.seq
    else -> null
}.takeIf { it != null && it > 0 }
