package com.zenmerex.app.core.tasks

/** Запуск задачи в сессии [sessionId]: когда и кем. */
data class TaskRun(
    val sessionId: String,
    val at: Long,
    val by: String?,
)
