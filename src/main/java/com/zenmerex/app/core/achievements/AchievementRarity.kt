package com.zenmerex.app.core.achievements

/** Редкость достижения; [key] — строковый ключ для поиска через [of]. */
enum class AchievementRarity(val key: String, val title: String) {
    Common("common", "Обычное"),
    Rare("rare", "Редкое"),
    Secret("secret", "Секретное"),
    ;

    companion object {
        /**
         * Exact, case-sensitive key match; a null or unknown key returns null.
         */
        fun of(key: String?): AchievementRarity? = entries.find { it.key == key }
    }
}
