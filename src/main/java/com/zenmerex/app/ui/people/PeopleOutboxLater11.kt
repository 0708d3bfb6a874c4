/*
 * Resumes one session's outbox after a delay. It waits ms, then takes the workers lock and removes
 * the session's timer entry only if that entry is still the job held in timer, so a newer timer
 * registered meanwhile stays. It calls resume outside the lock in either case.
 */
package com.zenmerex.app.ui.people

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal class PeopleOutboxLater11(
    private val ms: Long,
    private val outbox: PeopleOutbox,
    private val sessionId: String,
    private val timer: Ref.ObjectRef<Job>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { delay(ms); synchronized(outbox.workers) { if (outbox.timers[sessionId] == timer.element) outbox.timers.remove(sessionId) }; outbox.resume(sessionId) }
}
