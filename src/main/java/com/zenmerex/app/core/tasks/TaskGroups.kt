package com.zenmerex.app.core.tasks

/**
 * Раскладка задач по группам экрана «Задачи».
 * Закрытые ограничены CLOSED_SHOWN самыми свежими.
 */
object TaskGroups {
    const val CLOSED_SHOWN = 50

    /** К какой группе относится задача. */
    fun of(task: TaskItem, waitsYou: Boolean): TaskGroup = when {
        task.isClosed -> TaskGroup.Closed
        waitsYou -> TaskGroup.WaitsYou
        task.status == TaskStatus.Submitted -> TaskGroup.Review
        task.status == TaskStatus.InProgress -> TaskGroup.Working
        task.status == TaskStatus.Blocked -> TaskGroup.Blocked
        else -> TaskGroup.Open
    }

    /**
     * Разложить задачи по группам в порядке [TaskGroup]. Пустые группы не возвращаются.
     * `waitsYou` спрашивается только для незакрытых задач.
     */
    fun of(
        tasks: Collection<TaskItem>,
        waitsYou: (TaskItem) -> Boolean,
    ): List<Pair<TaskGroup, List<TaskItem>>> {
        // The && short-circuits, so waitsYou is never called for closed tasks.
        val byGroup = tasks.groupBy { of(it, !it.isClosed && waitsYou(it)) }
        return TaskGroup.entries.mapNotNull { group ->
            val list = byGroup[group].orEmpty()
            if (list.isEmpty()) return@mapNotNull null
            val sorted = if (group == TaskGroup.Closed)
                // Sorted by close time, or updatedAt when closed is null; only the newest
                // CLOSED_SHOWN are kept.
                list.sortedByDescending { it.closed?.at ?: it.updatedAt }.take(CLOSED_SHOWN)
            else
                list.sortedWith(compareByDescending<TaskItem> { it.updatedAt }.thenByDescending { it.number })
            group to sorted
        }
    }

    /** Сколько незакрытых задач ждёт тебя. */
    fun waitingCount(tasks: Collection<TaskItem>, waitsYou: (TaskItem) -> Boolean): Int =
        tasks.count { !it.isClosed && waitsYou(it) }
}
