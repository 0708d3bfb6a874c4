package com.zenmerex.app.core.net

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/** Default time a disconnected state is held before it is shown. */
const val CONN_GRACE_MS = 2_500L

/**
 * Maps the raw connection state to what the person sees, debouncing brief
 * connection drops asymmetrically. [ConnState.Disconnected] is shown as
 * [ConnState.Connecting]. Every state other than [ConnState.Connecting] is
 * emitted immediately (the latest change wins and cancels a pending grace
 * timer). [ConnState.Connecting] is held for [graceMs] and only shows if no
 * other state arrives within that window. Deduped before and after, so a run
 * of equal states collapses to one emission.
 */
fun Flow<ConnState>.shownToPerson(
    graceMs: Long = CONN_GRACE_MS
): Flow<ConnState> =
    map { if (it == ConnState.Disconnected) ConnState.Connecting else it }
        .distinctUntilChanged()
        .transformLatest {
            // Only Connecting is held; every other state reaches the person at once.
            if (it == ConnState.Connecting) {
                // Hold the disconnected state. If a newer state arrives
                // meanwhile, the delay is cancelled before it runs out, so the
                // recovery is never held back.
                delay(graceMs)
            }
            // A drop that recovers within the window (Connected, Disconnected, Connected) cancels
            // the held Connecting, so Connected is emitted again. The trailing
            // distinctUntilChanged swallows that repeat, so the person sees no change.
            emit(it)
        }
        .distinctUntilChanged()
