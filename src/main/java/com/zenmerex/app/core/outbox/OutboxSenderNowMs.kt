package com.zenmerex.app.core.outbox

import com.zenmerex.app.platform.nowMs

/** Clock used by the sender; reads the platform's [nowMs]. */
internal class OutboxSenderNowMs : () -> Long {
    /**
     * Reads the clock on every call instead of caching a value at construction.
     */
    override fun invoke(): Long = nowMs()
}
