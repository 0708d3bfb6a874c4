package com.zenmerex.app.platform

/**
 * Monotonic and only for intervals; nowMs is wall-clock and can jump.
 */
actual inline fun nanoTime(): Long = System.nanoTime()
actual inline fun nowMs(): Long = System.currentTimeMillis()
