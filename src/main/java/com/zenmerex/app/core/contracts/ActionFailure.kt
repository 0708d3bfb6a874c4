/*
 * A failed action's kind, message and retry flag, defaulting to false.
 */
package com.zenmerex.app.core.contracts

data class ActionFailure(
    val kind: ActionFailureKind,
    val message: String,
    val retryable: Boolean = false
)
