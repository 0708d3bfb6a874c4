package com.zenmerex.app.core.tasks

/** Словарь статусов: id и слово для отображения. */
enum class TaskStatus(
    val id: String,
    val word: String,
) {
    Open("open", "открыта"),
    InProgress("in_progress", "в работе"),
    Blocked("blocked", "в блоке"),
    Submitted("submitted", "сдана, ждёт приёмки"),

    /** Единое закрытое состояние; подробности закрытия — в [TaskItem.closed]. */
    Closed("closed", "закрыта");

    companion object {
        /**
         * A null or unrecognised id gives null, so each caller picks its own fallback status.
         */
        fun of(id: String?): TaskStatus? = entries.firstOrNull { it.id == id }
    }
}
