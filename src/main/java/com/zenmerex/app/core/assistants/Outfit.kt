package com.zenmerex.app.core.assistants

import java.time.LocalDate

/**
 * Образ ассистента: выбранный вручную или сезонный по календарю.
 */
enum class Outfit(val id: String, val title: String) {
    None("none", "без образа"),
    Autumn("autumn", "осень"),
    Winter("winter", "зима"),
    NewYear("newyear", "Новый год"),
    /** Не сезон: при включённой тишине [of] отдаёт его первым. */
    Quiet("dnd", "не беспокоить");

    /** Головной убор — зимой и на Новый год. */
    val hat: Boolean get() = this == Winter || this == NewYear

    companion object {
        /** Образ по выбору и календарю; тишина важнее всего. */
        fun of(choice: OutfitChoice, month: Int, day: Int, quiet: Boolean = false): Outfit =
            when {
                // Order matters: quiet beats any choice, then come the explicit choices, and any
                // other choice follows the calendar.
                quiet -> Quiet
                choice == OutfitChoice.None -> None
                choice == OutfitChoice.Winter -> Winter
                choice == OutfitChoice.NewYear -> NewYear
                else -> season(month, day)
            }

        /** Сезон по календарю, авто. */
        fun season(month: Int, day: Int): Outfit = when {
            // The NewYear check must stay above Winter. Dec 20 to Jan 8 is NewYear, Dec 19 and Jan
            // 9 are Winter, and March is None.
            month in 9..11 -> Autumn
            (month == 12 && day >= 20) || (month == 1 && day <= 8) -> NewYear
            month == 12 || month == 1 || month == 2 -> Winter
            else -> None
        }

        fun today(choice: OutfitChoice, quiet: Boolean = false): Outfit {
            // The date comes from the device's default time zone.
            val d = LocalDate.now()
            return of(choice, d.monthValue, d.dayOfMonth, quiet)
        }
    }
}
