package com.zenmerex.app.core.plans

/** Напоминание узла плана. */
data class PlanRemind(
    val chat: String,
    val machine: String,
    val before: Int? = null,
    val after: Boolean? = null,
)
