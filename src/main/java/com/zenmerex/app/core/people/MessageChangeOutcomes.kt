package com.zenmerex.app.core.people

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome

/**
 * The UI-boundary mapping.
 *
 * A failure carries no [ActionFailureKind], so it is reported as `Unknown`.
 */
fun MessageChanges.Outcome.actionOutcome(request: MessageChanges.Request): ActionOutcome<Unit> = when {
    // waiting is checked before done, so an outcome with both set is reported as queued under the
    // request key.
    waiting -> ActionOutcome.Queued(request.key)
    done -> ActionOutcome.Completed(Unit)
    else -> ActionOutcome.Failed(ActionFailure(ActionFailureKind.Unknown, error ?: "Не удалось удалить сообщение"))
}
