package com.zenmerex.app.ui.settings

import androidx.compose.ui.graphics.Color

import com.zenmerex.app.ui.theme.contrast

// Пара тонов, поле и текст, и их контраст.
class Readability(
    val fill: Color,
    val ink: Color,
    val inkPicked: Boolean,
) {
    /**
     * Computed once at construction, which holds because fill and ink are vals.
     */
    val ratio: Float = contrast(ink, fill)
}
