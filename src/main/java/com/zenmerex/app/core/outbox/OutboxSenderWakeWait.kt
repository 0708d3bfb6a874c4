package com.zenmerex.app.core.outbox

import kotlinx.coroutines.CoroutineScope

/** The lane parks here until [OutboxSender.wake] delivers a signal. */
internal class OutboxSenderWakeWait(private val sender: OutboxSender) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until one wake signal is received, and consumes it.
        sender.wake.receive()
    }
}
