package com.zenmerex.app.core.outbox

/** True iff the row is gone or in [OutboxItem.State.Failed]. */
internal class OutboxSenderFailedCheck : suspend (OutboxItem?) -> Boolean {
    override suspend operator fun invoke(item: OutboxItem?): Boolean {
        // A present row in any state other than Failed returns false.
        return item == null || item.state == OutboxItem.State.Failed
    }
}
