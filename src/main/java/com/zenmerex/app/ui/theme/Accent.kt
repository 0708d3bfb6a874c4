package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Сменяемый акцент: название и цвета для светлой и тёмной темы.
 */
enum class Accent(val title: String, val light: Color, val dark: Color) {
    Violet ("Фиолетовый", Color(0xFF635590), Color(0xFFB7A8E8)),
    Blue   ("Синий",      Color(0xFF2F5DB8), Color(0xFFA9C3FF)),
    Teal   ("Бирюзовый",  Color(0xFF00796B), Color(0xFF7ED6C6)),
    Green  ("Зелёный",    Color(0xFF3A7D3E), Color(0xFF9ED79A)),
    Orange ("Оранжевый",  Color(0xFFB25E00), Color(0xFFFFB77A)),
    Rose   ("Малиновый",  Color(0xFFB3264E), Color(0xFFFFB1C2)),
    /**
     * brandId uses the constant name, not the title. Graphite gives zenmerex-graphite, so
     * renaming an entry changes its id.
     */
    Graphite("Графит",    Color(0xFF4A4F57), Color(0xFFC3C7CF));
    /** Идентификатор бренда на основе имени акцента. */
    val brandId: String get() = "zenmerex-${name.lowercase()}"
}
