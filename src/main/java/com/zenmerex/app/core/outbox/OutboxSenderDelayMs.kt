package com.zenmerex.app.core.outbox

/** Retry gap for an attempt number, taken from the bound [SendBackoff]. */
internal class OutboxSenderDelayMs(private val receiver: SendBackoff) : (Int) -> Long {
    /**
     * The attempt number is passed through unchanged, so the gap depends only on SendBackoff.
     */
    override fun invoke(attempt: Int): Long = receiver.delayMs(attempt)
}
