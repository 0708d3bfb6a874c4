/*
 * Defines the achievement sections, each pairing a stored key and display title with a group and
 * two ARGB colours, and maps a stored key back to its section.
 */
package com.zenmerex.app.core.achievements

/**
 * Раздел достижений: ключ, заголовок, группа и два цвета ARGB — [top] и [bottom].
 */
enum class AchievementSection(
    val key: String,
    val title: String,
    val group: AchievementGroup,
    val top: Long,
    val bottom: Long,
) {
    Games("games", "Игры", AchievementGroup.Games, 0xFF8F74F2, 0xFF5A3EC8),
    People("people", "Ассистенты и люди", AchievementGroup.People, 0xFFFF8C8C, 0xFFE0507A),
    Movies("movies", "Фильмы", AchievementGroup.Apps, 0xFFFF8A4C, 0xFFE04A2A),
    Pomodoro("pomodoro", "Помодоро", AchievementGroup.Apps, 0xFFFF6F61, 0xFFC93A35),
    Plans("plans", "Планы", AchievementGroup.Apps, 0xFF55A8F5, 0xFF2468C8),
    Memory("memory", "Память", AchievementGroup.Apps, 0xFF3FD0BE, 0xFF11907F),
    App("app", "ZenmeRex", AchievementGroup.Apps, 0xFF5ED07A, 0xFF20994A);

    companion object {
        /**
         * A linear scan over the entries; a null or unknown key yields null.
         */
        fun of(key: String?): AchievementSection? = entries.firstOrNull { it.key == key }
    }
}
