package com.zenmerex.app.core.plans

/**
 * Вид пункта плана: заметка, дело или событие.
 */
enum class PlanType(val id: String, val title: String) {
    Note("note", "Заметка"),
    Task("task", "Дело"),
    Event("event", "Событие");

    companion object {
        /** Тип по id; null — если такого нет. */
        fun of(id: String?): PlanType? = entries.firstOrNull { it.id == id }
    }
}
