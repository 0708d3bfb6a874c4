/*
 * Monotonic nanosecond clock for intervals and wall-clock epoch milliseconds.
 */
package com.zenmerex.app.platform

inline fun nanoTime(): Long = System.nanoTime()
inline fun nowMs(): Long = System.currentTimeMillis()
