package com.zenmerex.app.ui

/**
 * Группа элементов, которым дают свои параметры стекла.
 */
enum class GlassZone(val title: String) {
    /**
     * Titles are only labels; GlassZones keys by the entry itself.
     */
    Panels("Панели"),
    Fields("Поиск и поле"),
    Menus("Меню"),
}
