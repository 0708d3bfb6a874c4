package com.zenmerex.desktop.node

import kotlinx.coroutines.CoroutineScope

/**
 * One tick makes exactly one of the two calls, never both.
 */
internal suspend fun CoroutineScope.tickStep(asked: Boolean, updater: NodeUpdater) {
    // Nur auf ausdrückliche Anfrage wird aktualisiert, sonst nur der Kanal abgefragt.
    if (asked) updater.update() else updater.lookAtChannel()
}
