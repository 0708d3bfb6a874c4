/*
 * Feeds a seq flow from visibility updates. It reports the pending seq immediately, then emits it
 * either at once or after a pause, with fresh tracking whether the chat was hidden since the last
 * emit.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * 聊天可见且触底时，先把待读 seq 推给 readPendingNow，再（新入口且非整段尾部时直接，否则停顿 400ms）
 * 向下游发出该 seq。
 */
private suspend fun FlowCollector<Long>.readVisibleLatest(
    triple: Triple<Boolean, Boolean, Long?>,
    fresh: Ref.BooleanRef,
    wholeTail: Boolean,
    currentSession: State<SessionInfo?>,
    readPendingNow: State<(String, Long) -> Unit>
) {
    val shown = triple.first
    val tail = triple.second
    val seq = triple.third
    if (!shown) {
        // 隐藏：下次重进视为新入口。
        fresh.element = true
        return
    }
    // 只有触底（看见切片最末）且有 seq 时才继续。
    if (!tail || seq == null) return
    val cur = sessionValue(currentSession)
    // A null session skips the pending report, but the seq is still emitted.
    cur?.id?.let { readPendingValue(readPendingNow).invoke(it, seq) }
    // 新入口且非整段尾部时直接发；否则先停一会儿。
    if (!(fresh.element && !wholeTail)) delay(400)
    // Cleared so later emits pause until the chat is hidden again.
    fresh.element = false
    emit(seq)
}
