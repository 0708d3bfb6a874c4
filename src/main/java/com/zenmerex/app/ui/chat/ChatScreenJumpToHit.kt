package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.sync.ChatFind
import kotlinx.coroutines.delay

// Прыжок к сообщению-результату поиска. Ищем его среди уже нарисованных по ключу
// или по rowId ответа агента и отматываем туда; если не нашли или отмотать
// не вышло — обычный путь через controller.jumpTo по seq.

internal suspend fun jumpToHit(
    controller: ChatController,
    hit: ChatFind.Hit,
    latestReversed: State<List<ChatItem>>,
    bottomFollow: ChatBottomFollow,
    listState: LazyListState,
    userScrolled: MutableState<Boolean>,
    latestHead: State<Int>,
    highlightKey: MutableState<String?>,
) {
    // Короткая пауза перед поиском ключа.
    delay(150)
    // A hit id can match either an item's key or an agent reply's rowId; the first match in list
    // order wins.
    val key = latestReversed.value.firstOrNull { it.key == hit.id || (it as? ChatItem.AgentText)?.rowId == hit.id }?.key
    val scrolled = if (key != null) scrollToKey(bottomFollow, listState, latestReversed, userScrolled, latestHead, highlightKey, key) else false
    // Fall back to the seq jump when no drawn item matched or scrollToKey returned false.
    if (!scrolled) controller.jumpTo.value = hit.seq
}
