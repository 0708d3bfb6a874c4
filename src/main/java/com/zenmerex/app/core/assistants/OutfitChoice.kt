package com.zenmerex.app.core.assistants

/**
 * Наряд ассистента. Хранится под ключом [key]; неизвестный ключ даёт [Season].
 */
enum class OutfitChoice(val key: String, val title: String) {
    None("none", "Без образа"),
    Season("season", "По сезону"),
    Winter("winter", "Зима"),
    NewYear("newyear", "Новый год");

    companion object {
        /**
         * A null or unknown stored key yields Season rather than None.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: Season
    }
}
