package com.zenmerex.app.core.achievements

/** Раздел приложения, связанный с достижением, и подпись действия для перехода туда. */
enum class AchievementPlace(val action: String) {
    Games("Сыграть партию"),
    Assistants("Открыть ассистентов"),
    People("Открыть «Люди»"),
    Movies("Открыть «Фильмы»"),
    Plans("Открыть «Планы»"),
    Memory("Открыть «Память»"),
    /**
     * Has an empty action, so it offers no navigation label.
     */
    None(""),
}
