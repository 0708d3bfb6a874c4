package com.zenmerex.app.core.tasks

/** Кто держит задачу: сессия и её необязательные данные. */
data class TaskOwner(
    val sessionId: String,
    val name: String?,
    val assistant: String?,
    val machineId: String?,
)
