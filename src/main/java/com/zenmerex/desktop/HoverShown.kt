package com.zenmerex.desktop

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Hover state of a cursor-bubble: whether it is hovered, whether it is shown, and how many
 * times it has been tapped. A tap marks it hovered and counts the tap.
 */
@Stable
class HoverShown {
    var hovered by mutableStateOf(false)
    var shown by mutableStateOf(false)
        internal set
    internal var taps by mutableStateOf(0)

    /**
     * Tapping sets hovered without a pointer hover, and every call increments taps, repeats
     * included.
     */
    fun tap() { hovered = true; taps++ }
}
