package com.zenmerex.app.core.plans

import java.time.Instant
import java.time.LocalDate

/** Одно вхождение узла плана на конкретный день. */
data class PlanOccurrence(
    val start: Instant,
    val end: Instant?,
    val day: LocalDate,
    /** Событие на весь день. */
    val dayOnly: Boolean,
)
