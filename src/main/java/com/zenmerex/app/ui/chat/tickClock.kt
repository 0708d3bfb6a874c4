package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/** Recomposes every 30s so the relative timestamps stay fresh. */
suspend fun tickClock(scope: ProduceStateScope<Long>) {
    // Runs until the producer is cancelled; first update comes after 30s.
    while (true) {
        delay(30_000)
        scope.value = System.currentTimeMillis()
    }
}
