/*
 * Collects seq values and marks the current session read through readNow only when every check
 * holds at that moment. A stale or failed check drops the value without retrying.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class ReadVisibleChatCollector(
    private val scope: CoroutineScope,
    private val currentSession: State<SessionInfo?>,
    private val currentOnScreen: State<Boolean>,
    private val currentLatestVisible: State<Boolean>,
    private val checkNow: State<() -> Boolean>,
    private val readNow: State<suspend (String, Long) -> Unit>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // readNow 抛出的异常由 runCatching 吞掉，不影响收集。
        // 再校验一次当前会话与可见性，避免误发已读。
        val c = sessionValue(currentSession)
        // A seq that no longer matches the session's current seq is ignored, as is a session that
        // is neither unread nor untracked.
        if (c != null && c.seq == value && (c.unread || c.untracked)) {
            if (onScreenValue(currentOnScreen) && latestVisibleValue(currentLatestVisible) && canReadChat(checkNow)) {
                // The call runs inline in emit rather than being launched in scope, so collection
                // waits for it.
                scope.runCatching { readNowValue(readNow).invoke(c.id, value) }
            }
        }
    }
}
