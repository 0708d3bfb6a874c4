package com.zenmerex.app.core.model

/** The goal attached to a session, with its progress and the allowed actions on it. */
data class SessionGoal(
    val title: String,
    val status: String,
    val statusReason: String?,
    val tokenBudget: Long?,
    val tokensUsed: Long?,
    val timeUsedSeconds: Long?,
    val canEdit: Boolean,
    val canStop: Boolean,
    val canClear: Boolean,
)
