package com.zenmerex.app.core.plans

/**
 * Immutable value; use copy() to change the check time or zone.
 */
data class PlanWatcher(
    val chat: String,
    val machine: String,
    // Время проверки HH:mm в [tz].
    val at: String = "09:00",
    val tz: String? = null,
    val since: Long = 0L,
)
