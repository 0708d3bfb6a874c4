/*
 * Starts and stops an input-count source for one account as visibility and permission change, and
 * forwards its samples and errors to the shared counters. A generation number, bumped on each
 * start and stop, lets callbacks from a replaced source be ignored. All state is guarded by this
 * object's monitor.
 */
package com.zenmerex.desktop

class FloatingInputCounterOwner(
    private val counters: FloatingInputCounters,
    private val account: String,
    private val permitted: () -> Boolean,
    private val start: (
        onSample: (InputCounts) -> Unit,
        onError: (String) -> Unit,
    ) -> AutoCloseable,
) : AutoCloseable {
    private var source: AutoCloseable? = null
    private var generation = 0L
    private var closed = false

    fun refresh(visible: Boolean) {
        // The decision is made under the lock but acted on after it is released, so the start
        // block checks closed again.
        val shouldRun = synchronized(this) {
            when {
                closed || !visible || !permitted() -> false
                else -> counters.snapshot(account).enabled
            }
        }
        if (!shouldRun) {
            stop()
        } else {
            synchronized(this) {
                if (source == null && !closed) {
                    val token = ++generation
                    source = start(
                        { counts ->
                            synchronized(this) {
                                // Samples are also dropped once permission is revoked, even before
                                // the next refresh.
                                if (!closed && generation == token && permitted()) {
                                    counters.record(account, counts)
                                }
                            }
                        },
                        { error ->
                            synchronized(this) {
                                if (!closed && generation == token) {
                                    // Статус от устаревшего источника
                                    // игнорируется.
                                    counters.status(account, error)
                                }
                            }
                        },
                    )
                }
            }
        }
        // tick runs on every refresh, whether the source was started, kept or stopped.
        counters.tick(account)
    }

    private fun stop() {
        val active = synchronized(this) {
            // Новое поколение отсекает запоздалые выборки и статусы старого
            // источника.
            generation += 1
            val current = source
            source = null
            current
        }
        // Because the source is closed outside the lock, a close that waits for a running callback
        // does not deadlock on this monitor.
        active?.close()
        counters.flush(account)
        counters.status(account, null)
    }

    override fun close() {
        synchronized(this) {
            // A second close returns at once, so stop runs only once from here.
            if (closed) return
            closed = true
        }
        stop()
    }
}
