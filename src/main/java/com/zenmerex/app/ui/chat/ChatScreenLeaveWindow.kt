package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.ReadWindow

/**
 * When the submitted outbox holds an entry we hadn't seen before, tell the
 * server to drop this connection's open window.
 *
 * We compare against a long-lived set rather than diffing the previous
 * snapshot, so each batch triggers the leave at most once.
 */
suspend fun leaveWindowAfterSubmit(
    submittedOutbox: Set<String>,
    sentBefore: MutableSet<String>,
    readWindow: ReadWindow?,
    sessionId: State<String?>,
    client: HappierClient,
    reader: Any,
) {
    // Checked before the addAll below, otherwise fresh would always be false. Ids are recorded
    // even when readWindow is null, so they never trigger a leave later.
    val fresh = submittedOutbox.any { it !in sentBefore }
    sentBefore.addAll(submittedOutbox)
    if (fresh && readWindow != null) {
        sessionId.value?.let { client.leaveWindow(it, reader) }
    }
}
