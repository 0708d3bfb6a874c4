package com.zenmerex.app.ui

/**
 * User-selectable effect level for the glass UI, with its user-facing title.
 */
enum class GlassMode(val title: String) {
    /**
     * The titles are user-facing text. Declaration order sets the ordinals and the entries order.
     */
    Off("Выкл"),
    Frost("Размытие"),
    Liquid("Жидкое стекло"),
}
