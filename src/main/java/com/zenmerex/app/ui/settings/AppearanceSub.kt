/*
 * Enumerates the appearance-settings subsections, each with a display title, a nesting level from
 * 1 to 3, and flags for variant, phone preview and single-column layout. AppearanceTrail writes
 * these constant names into slash-separated paths and resolves them through entries, so renaming a
 * constant changes which stored paths resolve.
 */
package com.zenmerex.app.ui.settings

/**
 * Подразделы «Оформления».
 */
internal enum class AppearanceSub(
    val title: String,
    /** Вложенность: 1 — корень, 2 — второй ряд, 3 — третий ряд. */
    val level: Int,
    val variant: Boolean = true,
    /** Раздел с превью телефона. */
    val phonePreview: Boolean = false,
    /** Раздел в одну колонку. */
    val oneColumn: Boolean = false,
) {
    /**
     * Theme is the only level-1 root, and its title is empty.
     */
    Theme(title = "", level = 1, phonePreview = true),
    Colors(title = "Цвета", level = 2),
    Palettes(title = "Палитры", level = 3),
    Background(title = "Фон чата", level = 2, phonePreview = true),
    Patterns(title = "Узор", level = 3),
    Messages(title = "Сообщения", level = 2, phonePreview = true),
    Glass(title = "Стекло", level = 2, variant = false, oneColumn = true),
    GlassPanels(title = "Панели", level = 3, variant = false, oneColumn = true),
    GlassFields(title = "Поиск и поле", level = 3, variant = false, oneColumn = true),
    GlassMenus(title = "Меню", level = 3, variant = false, oneColumn = true),
    GlassBubbles(title = "Пузыри", level = 3, variant = false, phonePreview = true),
    Font(title = "Шрифт и размер", level = 2, variant = false),
    Detailed(title = "Все параметры", level = 2),
}
