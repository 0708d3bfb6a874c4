/*
 * Result of an action. Completed carries a value of type T, while Queued, Unavailable, Failed and
 * Cancelled use Nothing so they fit any ActionOutcome type.
 */
package com.zenmerex.app.core.contracts

sealed interface ActionOutcome<out T> {
    data class Completed<T>(val value: T) : ActionOutcome<T>
    data class Queued(val operationId: String) : ActionOutcome<Nothing>
    data class Unavailable(val reason: ActionFailure) : ActionOutcome<Nothing>
    data class Failed(val reason: ActionFailure) : ActionOutcome<Nothing>
    data object Cancelled : ActionOutcome<Nothing>
}
