/*
 * Signals a failed outbox preparation, flagging whether a retry is allowed.
 */
package com.zenmerex.app.core.outbox

class OutboxPreparationException(
    message: String,
    val retryable: Boolean,
    cause: Throwable? = null,
): Exception(message, cause)
