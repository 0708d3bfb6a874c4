@file:JvmName("WebSceneKt")

package com.zenmerex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.roundToInt

/** "#rrggbb"; the alpha is dropped. */
fun Color.webHex(): String {
    val argb = toArgb()
    // The mask keeps only the low 24 bits; padStart keeps leading zeros, so pure blue gives
    // "#0000ff".
    return "#${(argb and 0xFFFFFF).toString(16).padStart(6, '0')}"
}

/** "rgba(r,g,b,a)", with the alpha rounded to three decimals. */
fun Color.webRgba(): String =
    "rgba(${(red * 255).roundToInt()},${(green * 255).roundToInt()},${(blue * 255).roundToInt()}," +
        "${((alpha * 1000).roundToInt()) / 1000.0})"
