/*
 * Runs make and hands a non-null result to the outbox's send; a null result sends nothing.
 */
package com.zenmerex.app.ui.people

import kotlinx.coroutines.CoroutineScope

/** 先 make，结果非 null 再交给 send。 */
internal class PeopleOutboxSendMade1(private val make: suspend () -> PeopleOutbox.Outgoing?, private val outbox: PeopleOutbox) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { make()?.let { outbox.send(it) } }
}
