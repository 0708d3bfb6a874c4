package com.zenmerex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * How a trailing row action is drawn: its hue, with optional fill and tint
 * colours.
 */
internal class RowIconLook private constructor(
    val hue: Hue,
    val fill: Color? = null,
    val tint: Color? = null,
)
