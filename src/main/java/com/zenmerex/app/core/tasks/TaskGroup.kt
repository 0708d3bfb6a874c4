/*
 * Enumerates six task groups, each with a fixed title string.
 */
package com.zenmerex.app.core.tasks

enum class TaskGroup(val title: String) {
    WaitsYou("Ждут вас"), Review("Сданы, ждут приёмки"), Working("В работе"),
    Blocked("В блоке"), Open("Открыты"), Closed("Закрыты");
}
