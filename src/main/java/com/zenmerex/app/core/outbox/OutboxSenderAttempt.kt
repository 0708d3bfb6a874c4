package com.zenmerex.app.core.outbox

import kotlinx.coroutines.CoroutineScope

/**
 * Attempts delivery of [item], then signals [OutboxSender.wake] whether the attempt
 * completed or threw, so the lane reconsiders its queue.
 */
internal class OutboxSenderAttempt(
    private val sender: OutboxSender,
    private val item: OutboxItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            sender.attempt(item)
        } finally {
            sender.wake.trySend(Unit)
        }
    }
}
