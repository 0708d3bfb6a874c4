/*
 * A clock for countdowns: produceState restarts whenever ticking changes and sets the time at
 * once. It then refreshes every second while ticking, or only once otherwise.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay

/** The wall clock in epoch millis, moving every second while [ticking]; still otherwise. */
@Composable
fun rememberNow(ticking: Boolean): Long {
    val now by produceState(System.currentTimeMillis(), ticking) {
        value = System.currentTimeMillis()
        while (ticking) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    return now
}
