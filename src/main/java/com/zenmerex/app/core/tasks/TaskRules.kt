package com.zenmerex.app.core.tasks

object TaskRules {
    /**
     * Переоткрытие возможно только для закрытой задачи.
     * Задача снова становится Open, closed очищается, а событие добавляется в историю.
     */
    fun reopen(task: TaskItem, why: String?, now: Long): TaskItem? {
        // Null signals that an open task was left untouched.
        if (!task.isClosed) return null
        val event = TaskEvent.status(
            now,
            "app",
            TaskStatus.Closed,
            TaskStatus.Open,
            why,
        )
        return task.copy(
            status = TaskStatus.Open,
            closed = null,
            events = task.events + event,
            updatedAt = maxOf(now, task.updatedAt + 1),
            updatedBy = "app",
        )
    }

    /**
     * Merge для двух видимых состояний одной задачи.
     * Событие смены статуса применяется, только если его [from] совпадает с текущим статусом
     * сливаемой задачи, иначе оно пропускается.
     * Уже присутствующие события не дублируются, поэтому повторное слияние одного snapshot
     * идемпотентно.
     */
    fun merge(base: TaskItem?, mine: TaskItem, theirs: TaskItem): TaskItem {
        val originalEventCount = base?.events?.size ?: 0
        // If mine still begins with base's events, only mine's appended tail is replayed;
        // otherwise every event of mine that theirs lacks.
        val candidateEvents = if (base != null &&
            mine.events.take(originalEventCount) == base.events
        ) {
            mine.events.drop(originalEventCount)
        } else {
            mine.events.filterNot { theirs.events.contains(it) }
        }
        var merged = theirs
        for (event in candidateEvents) {
            if (merged.events.contains(event)) continue
            if (event.kind == "status") {
                // A stale or targetless status event is dropped entirely and never reaches the
                // history.
                if (event.from != merged.status || event.to == null) continue
                merged = merged.copy(
                    status = event.to,
                    // Открытая задача не может держать хвост closed-объекта.
                    closed = if (event.to == TaskStatus.Closed) merged.closed ?: mine.closed else null,
                )
            }
            merged = merged.copy(events = merged.events + event)
        }
        return merged
    }
}
