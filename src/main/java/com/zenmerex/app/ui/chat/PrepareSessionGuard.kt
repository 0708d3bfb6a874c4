/*
 * Wraps session preparation so that a caught Exception leaves either as cancellation or as an
 * OutboxPreparationException with a message and a retryable flag.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.outbox.OutboxPreparationException
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/**
 * Prepares the target session for attachments and reports any other failure
 * as an [OutboxPreparationException].
 */
internal class PrepareSessionGuard(private val client: HappierClient) {
    suspend operator fun invoke(target: String, status: (String) -> Unit) {
        try {
            client.prepareSessionForAttachments(target, status)
        } catch (e: Exception) {
            // Rethrows first if this coroutine itself was cancelled.
            currentCoroutineContext().ensureActive()
            // A timeout is a CancellationException too, but it is wrapped as an ordinary failure.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            // Already-wrapped errors pass through unchanged, avoiding a double wrap.
            if (e is OutboxPreparationException) throw e
            throw OutboxPreparationException(
                "Не удалось подготовить чат: ${SendErrors.describe(e)}",
                AgentForwardFiles.retryable(e),
                e,
            )
        }
    }
}
