package com.zenmerex.app.ui.tasks

import com.zenmerex.app.core.tasks.TaskItem

/**
 * Tasks by id. A reference may point to a task that is not known here;
 * [find] then returns null.
 */
class TaskBook(val byId: Map<String, TaskItem>) {
    fun find(ref: String?): TaskItem? = TaskItem.find(byId, ref)

    companion object {
        // One shared instance with no tasks, for use before any are loaded.
        val EMPTY = TaskBook(emptyMap())
    }
}
