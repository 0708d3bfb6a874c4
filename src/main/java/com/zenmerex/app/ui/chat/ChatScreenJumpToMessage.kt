package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun jumpToMessage(
    bottomFollow: ChatBottomFollow,
    client: HappierClient,
    reader: Any,
    controller: ChatController,
    jumpTarget: State<Long?>,
    sessionId: State<String?>,
    latestReversed: State<List<ChatItem>>,
    scrollToKey: suspend (String) -> Boolean,
): Unit {
    val seq = jumpTarget.value ?: return
    val sid = sessionId.value ?: return
    // Stop bottom-follow while jumping.
    bottomFollow.following = false
    val err = client.showAround(sid, seq, reader)
    if (err != null) {
        controller.emit("Не удалось открыть сообщение: $err")
        // Cleared on failure as well, so the same target is not retried.
        controller.jumpTo.value = null
        return
    }
    // Up to 20 row ids at or after the target seq, in seq order.
    val transcript = client.shownTo(client.transcript(sid).value, reader)
    val candidates = transcript.rows.values
        .sortedBy { it.seq }
        .filter { it.seq >= seq }
        .map { it.id }
        .take(20)
    // Wait up to 2s for some candidate row to appear in the mounted list.
    withTimeoutOrNull(2_000) {
        // On timeout this yields null and the loop below still tries whatever rows are mounted.
        snapshotFlow { latestReversed.value }.first { _ ->
            candidates.any { id -> keyOf(latestReversed, id) != null }
        }
    }
    var scrolled = false
    // The first mounted candidate whose scroll succeeds wins, so if the target row is absent the
    // nearest later row is used.
    for (id in candidates) {
        val key = keyOf(latestReversed, id) ?: continue
        scrolled = scrollToKey(key)
        if (scrolled) break
    }
    if (!scrolled) controller.emit("Сообщение не найдено в загруженной истории")
    controller.jumpTo.value = null
}

/** Key of the mounted item that shows row [id], or null if none does. */
internal fun keyOf(latestReversed: State<List<ChatItem>>, id: String): String? =
    latestReversed.value.firstOrNull {
        // Also matches keys prefixed with the id and a dash, e.g. "r7-0" for row "r7".
        it.key == id ||
            (it as? ChatItem.AgentText)?.rowId == id ||
            it.key.startsWith("$id-")
    }?.key
