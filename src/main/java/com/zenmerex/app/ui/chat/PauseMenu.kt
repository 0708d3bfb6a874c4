/*
 * Holds a pause deadline in epoch milliseconds, a waiting flag and pause/resume callbacks, and
 * formats the deadline for display.
 */
package com.zenmerex.app.ui.chat

import java.time.Instant
import java.time.ZoneId

internal class PauseMenu(
    val until: Long?,
    val waiting: Boolean,
    val onPause: () -> Unit,
    val onResume: () -> Unit,
) {
    val untilText: String
        get() = until?.let {
            // Zeroing seconds and nanos makes LocalTime print as HH:mm, e.g. 14:05; a null
            // deadline gives an empty string.
            Instant.ofEpochMilli(it)
                .atZone(ZoneId.systemDefault()).toLocalTime()
                .withSecond(0).withNano(0).toString()
        } ?: ""
}
