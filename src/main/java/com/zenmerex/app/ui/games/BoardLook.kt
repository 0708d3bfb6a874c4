/*
 * Lists the selectable board looks, each pairing a stored key and a shown title with light, dark
 * and frame values.
 */
package com.zenmerex.app.ui.games

enum class BoardLook(val key: String, val title: String, val light: Long, val dark: Long, val frame: Long) {
    Lilac("lilac", "Сирень", 0xFFEEEAF6, 0xFFA99BD3, 0xFF4B4170),
    Wood("wood", "Дерево", 0xFFF1DDBA, 0xFFB4875C, 0xFF5A3920),
    Marble("marble", "Мрамор", 0xFFF4F3F0, 0xFFA9ADB5, 0xFF7D818A),
    Emerald("emerald", "Изумруд", 0xFFE6EFD8, 0xFF6E9A62, 0xFF2F4A2A),
    Lagoon("lagoon", "Лагуна", 0xFFDDEEF0, 0xFF5E9DA6, 0xFF2C5258);

    companion object {
        /**
         * An unknown or null key falls back to Lilac, so of("oak") and of(null) both give Lilac.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: Lilac
    }
}
