package com.zenmerex.app.core.plans

/**
 * Вид пункта плана: заметка, дело, событие, а во вкладке «Заметки» ещё папка и файл.
 */
enum class PlanType(val id: String, val title: String) {
    Note("note", "Заметка"),
    Task("task", "Дело"),
    Event("event", "Событие"),
    Folder("folder", "Папка"),
    File("file", "Файл");

    companion object {
        /** Тип по id; null — если такого нет. */
        fun of(id: String?): PlanType? = entries.firstOrNull { it.id == id }
    }
}
