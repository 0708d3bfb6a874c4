package com.zenmerex.app.core.achievements

/** Группа достижений с заголовком. */
enum class AchievementGroup(val title: String) {
    /**
     * Display headings only, and coarser than AchievementSection, which uses seven values above.
     */
    Games("Игры"),
    People("Ассистенты и люди"),
    Apps("Мини-приложения"),
}
