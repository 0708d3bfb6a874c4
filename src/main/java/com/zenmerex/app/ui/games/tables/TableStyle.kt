/*
 * Defines table scene styles, each with a short lookup key, a title and a subtitle.
 */
package com.zenmerex.app.ui.games.tables

/** Стиль сцены стола. */
enum class TableStyle(val key: String, val title: String, val sub: String) {
    Casino("a", "Казино", "зелёный"),
    Modern("b", "Модерн", "графит"),
    Lamp("c", "Под лампой", "дерево");

    companion object {
        /**
         * An unknown or null key falls back to Casino.
         */
        fun of(key: String?): TableStyle = entries.find { it.key == key } ?: Casino
    }
}
