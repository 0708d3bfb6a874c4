package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Перепрыгнуть к сообщению по [jumpTarget] (seq): подгружаем окрестность
 * (`showAround`) и прокручиваем к первому найденному кандидату с seq не меньше
 * целевого. По завершении сбрасывает `controller.jumpTo`.
 */
internal class JumpToMessage(
    private val bottomFollow: ChatBottomFollow,
    private val client: HappierClient,
    private val reader: Any,
    private val controller: ChatController,
    private val jumpTarget: State<Long?>,
    private val sessionId: State<String?>,
    private val latestReversed: State<List<ChatItem>>,
    private val listState: LazyListState,
    private val userScrolled: MutableState<Boolean>,
    private val latestHead: State<Int>,
    private val highlightKey: MutableState<String?>,
) {
    suspend fun run() {
        val seq = jumpTarget.value ?: return
        val sid = sessionId.value ?: return
        // Сообщение может оказаться не у хвоста, поэтому перестаём следовать за
        // низом ленты и прокручиваем к цели.
        bottomFollow.setFollowing(false)
        val why = client.showAround(sid, seq, reader)
        // A non-null result is the failure reason. The jump request is cleared here as well.
        if (why != null) {
            controller.emit("Не удалось открыть сообщение: $why")
            controller.jumpTo.value = null
            return
        }
        // Candidates are the first 20 rows at or after the target seq, in seq order. With target
        // 50 and rows 48, 52 and 55, it tries 52, then 55.
        val candidates = client.shownTo(client.transcript(sid).value, reader).rows.values
            .sortedBy { it.seq }
            .filter { it.seq >= seq }
            .map { it.id }
            .take(20)
        // Ждём, пока кандидаты появятся в ленте, но не дольше 2 секунд.
        withTimeoutOrNull(2_000) { awaitLatest(latestReversed, candidates) }
        // Even after a timeout, each candidate is still tried in order.
        var found = false
        for (id in candidates) {
            // Ids not yet present in the list are skipped.
            val key = keyOf(id) ?: continue
            found = scrollToKey(bottomFollow, listState, latestReversed, userScrolled, latestHead, highlightKey, key)
            if (found) break
        }
        if (!found) controller.emit("Сообщение не найдено в загруженной истории")
        // The jump request is cleared whether or not a row was found.
        controller.jumpTo.value = null
    }

    /**
     * Matches an exact key, an AgentText rowId, or a key of the form "id-…".
     */
    private fun keyOf(id: String): String? =
        latestReversed.value.firstOrNull { it.key == id || (it as? ChatItem.AgentText)?.rowId == id || it.key.startsWith("$id-") }?.key
}
