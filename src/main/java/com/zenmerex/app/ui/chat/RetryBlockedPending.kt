package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * «Отправить снова» для заблокированного элемента очереди: повторная отправка
 * через [HappierClient.retryBlockedPending].
 */
internal class RetryBlockedPending(
    private val p: PendingItem,
) : suspend (HappierClient, String) -> Unit {
    /**
     * Only the item is captured. The client and session id come from the caller.
     */
    override suspend fun invoke(c: HappierClient, sid: String) {
        c.retryBlockedPending(sid, p)
    }
}
