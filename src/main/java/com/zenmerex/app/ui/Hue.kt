package com.zenmerex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.ui.theme.LocalAppTokens

/** Themed tile colour with a light and a dark variant. */
enum class Hue(private val light: Long, private val dark: Long) {
    /**
     * The zero values are never used for colour; color() returns the theme's primary instead.
     */
    Accent(0, 0),                                       // resolves to the theme's primary
    Blue(0xFF2A78D6, 0xFF4A93EA),
    Orange(0xFFEB6834, 0xFFEE7A45),
    Green(0xFF1BAF7A, 0xFF2BBE88),
    Amber(0xFFE09600, 0xFFE8A825),
    Pink(0xFFE0679A, 0xFFE06A97),
    Leaf(0xFF008300, 0xFF3FAE4F),
    Violet(0xFF6250D6, 0xFF9085E9),
    Red(0xFFE34948, 0xFFE66767),
    Grey(0xFF6E6D7C, 0xFF9B9AA8);

    @Composable
    fun color(): Color {
        // Without app tokens the light variant is used.
        val dark = LocalAppTokens.current?.dark ?: false
        return if (this == Accent) MaterialTheme.colorScheme.primary
        else Color(if (dark) this.dark else light)
    }

    /** The light-variant shade, whatever the theme. */
    val deep: Color get() = Color(light)
}
