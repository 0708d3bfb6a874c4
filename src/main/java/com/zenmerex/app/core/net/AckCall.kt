package com.zenmerex.app.core.net

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonElement

/**
 * Runs ONE acknowledged call and suspends for its result or its failure.
 *
 * When the socket is down at the call, it first waits for a resolution —
 * Connected or AuthFailed — for at most `min(timeoutMs, connectWaitMs)`.
 * The await itself is bounded by [timeoutMs]; without an ack in that time
 * the call fails with [NoAnswerException].
 *
 * The await rests on a CancellableContinuation, so cancellation by the
 * timeout or by the surrounding scope ends it right away.
 */
public object AckCall {

    /**
     * Emits nothing when [isConnected] is false at the await; the call then
     * fails with [NotConnectedException]. A DROP while waiting on a call that
     * began Connected cuts the call early ([CutOffException]).
     */
    public suspend fun run(
        timeoutMs: Long,
        connectWaitMs: Long,
        state: StateFlow<ConnState>,
        isConnected: () -> Boolean,
        emit: (onAck: (JsonElement) -> Unit) -> Unit,
    ): JsonElement {
        if (!isConnected()) {
            // Wait until the connection resolves either way; the outcome is
            // checked again when the await begins.
            withTimeoutOrNull(minOf(timeoutMs, connectWaitMs)) {
                // StateFlow hands over its current value first, so this returns at once if the
                // state is already resolved; a timeout here does not fail the call.
                state.first {
                    it == ConnState.Connected || it == ConnState.AuthFailed
                }
            }
        }
        // This timeout runs separately from the connect wait, so with timeoutMs 5000 and
        // connectWaitMs 2000 the call can take up to 7000 ms.
        val ack = withTimeoutOrNull(timeoutMs) {
            coroutineScope {
                // The state is read once here, so a call that starts outside Connected gets no
                // watcher and a later drop does not cut it.
                val watcher = if (state.value == ConnState.Connected) {
                    // Watcher on Connected → anything else: a drop ends the call.
                    launch {
                        state.first { it != ConnState.Connected }
                        // Thrown in a child, this cancels coroutineScope and escapes
                        // withTimeoutOrNull, which absorbs only its own timeout.
                        throw CutOffException()
                    }
                } else {
                    null
                }
                try {
                    suspendCancellableCoroutine<JsonElement> { continuation ->
                        if (!isConnected()) {
                            // No socket → no emit.
                            continuation.resumeWithException(NotConnectedException())
                        } else {
                            // The isActive check also drops a second reply, which would otherwise
                            // try to resume twice.
                            emit { reply ->
                                // Replies after the await has ended are ignored.
                                if (continuation.isActive) continuation.resume(reply)
                            }
                        }
                    }
                } finally {
                    // Once the await ends, stop the now-pointless watcher.
                    watcher?.cancel()
                }
            }
        }
        return ack ?: throw NoAnswerException(timeoutMs)
    }
}
