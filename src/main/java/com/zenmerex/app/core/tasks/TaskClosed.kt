/*
 * Records a task's closure: time, closer, resolution and evidence strings.
 */
package com.zenmerex.app.core.tasks

data class TaskClosed(
    val at: Long,
    val by: String,
    val resolution: TaskResolution,
    val evidence: List<String>,
)
