/*
 * Describes a chat background as an immutable value: kind picks the style, the other fields hold
 * colours, pattern, image and adjustments, and the defaults give Plain.
 */
package com.zenmerex.app.ui.theme

import androidx.compose.runtime.Immutable

@Immutable
data class Wallpaper(
    val kind: Kind = Kind.Plain,
    val colors: List<Long> = emptyList(),
    val pattern: String? = null,
    val image: String? = null,
    val intensity: Float = 0.5f,
    val dim: Float = 0f,
    val blur: Float = 0f,
    val back: List<Long> = emptyList(),
) {
    val isPlain: Boolean get() = kind == Kind.Plain

    enum class Kind { Plain, Color, Gradient, Pattern, Image }
}
