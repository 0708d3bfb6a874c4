package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay

/**
 * A wall clock that recomposes its caller every [everyMs].
 *
 * Returns epoch millis.
 */
@Composable
fun rememberClock(everyMs: Long = 30_000L): Long {
    // Keyed on everyMs, so a new interval restarts the loop; the current time is returned at once,
    // before the first delay.
    val now by produceState(initialValue = System.currentTimeMillis(), everyMs) {
        while (true) {
            delay(everyMs)
            value = System.currentTimeMillis()
        }
    }
    return now
}
