/*
 * Wraps a SendBackoff as an (Int) -> Long function, passing each attempt number straight to
 * delayMs.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.outbox.SendBackoff

/** `(attempt) -> Long` adapterը [SendBackoff.delayMs]-ի։ */
private class PeopleOutboxDelayMs(
    private val backoff: SendBackoff,
) : (Int) -> Long {
    override fun invoke(attempt: Int): Long = backoff.delayMs(attempt)
}
