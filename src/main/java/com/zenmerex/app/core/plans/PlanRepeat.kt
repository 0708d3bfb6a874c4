package com.zenmerex.app.core.plans

/** Повтор узла плана. */
data class PlanRepeat(
    val every: String,
    val days: List<Int> = emptyList(),
    val day: Int? = null,
)
