package com.zenmerex.app.core.plans

/**
 * Способы смотреть на пункты плана: списком, по дню или по неделе.
 */
enum class PlanView(val id: String, val title: String) {
    List("list", "Список"),
    Day("day", "День"),
    Week("week", "Неделя");

    companion object {
        /** Вид по id; неизвестный — список. */
        fun of(id: String?): PlanView = entries.firstOrNull { it.id == id } ?: List
    }
}
