/*
 * Runs one remote tick, doing only the checks flagged due and logging failures instead of
 * throwing.
 */
package com.zenmerex.desktop.node

/** One remote tick: runs the due checks. Failures are logged, never thrown. */
private suspend fun NodeRemote.runTick(pingDue: Boolean, linkDue: Boolean, pollDue: Boolean, stateDue: Boolean) {
    // An exception stops the remaining checks for this tick.
    runCatching {
        if (pingDue) { lastPing = now(); watch() }
        if (linkDue) linkWatch.tick()
        // Read after the link check, so poll and publish see this tick's link state.
        val down = linkWatch.down
        if (pollDue) {
            // Stamped even when the link is down and polling is skipped.
            lastPoll = now()
            if (!down) {
                poll()
                pollUpdateAsk()
            }
        }
        if (stateDue) {
            lastState = now()
            if (!down) publishUpdateState()
        }
    }.onFailure { log("node: remote check failed: ${it.message}") }
}
