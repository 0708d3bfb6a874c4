/*
 * Lists the two outcomes a closed task can have, each with a stored id and a display word, and
 * looks them up by id.
 */
package com.zenmerex.app.core.tasks

/** Исход закрытой задачи. */
enum class TaskResolution(
    val id: String,
    val word: String,
) {
    Done("done", "сделано"),
    Cancelled("cancelled", "отменена");

    companion object {
        /**
         * Matches the id exactly and case-sensitively, and returns null for a null or unknown id.
         */
        fun of(id: String?): TaskResolution? = entries.firstOrNull { it.id == id }
    }
}
