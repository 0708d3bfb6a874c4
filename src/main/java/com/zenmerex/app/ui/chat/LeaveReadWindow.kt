package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.ReadWindow

/**
 * Свернуть окно осмотра назад к хвосту (`leaveWindow`). Только если окно
 * осмотра открыто (`readWindow` не null) и среди отправленных есть реплики,
 * которых ещё не было в [sentBefore].
 */
internal class LeaveReadWindow(
    private val submittedOutbox: Set<String>,
    private val sentBefore: MutableSet<String>,
    private val readWindow: ReadWindow?,
    private val sessionId: State<String?>,
    private val client: HappierClient,
    private val reader: Any,
) {
    fun run() {
        // Must be computed before sentBefore absorbs the outbox. Otherwise it would always be
        // false.
        val fresh = submittedOutbox.any { it !in sentBefore }
        sentBefore += submittedOutbox
        // An id counts as fresh only once, even when no window is open.
        if (fresh && readWindow != null) sessionId.value?.let { client.leaveWindow(it, reader) }
    }
}
