package com.zenmerex.app.ui

/**
 * Kind of glass, with its user-facing title.
 */
enum class GlassKind(val title: String) {
    /**
     * The titles are user-facing text. Declaration order sets the ordinals and the entries order.
     */
    Regular("Обычное"),
    Clear("Прозрачное"),
}
