package com.zenmerex.app.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Registro vivo dei punti delle voci, in coordinate NELLA CARD. Le voci si
 * registrano da sole tramite [RowLine].
 *
 * [lit] tiene le sole voci accese.
 */
@Stable
class RowLines {
    /**
     * Stays null until set; while null, RowLine records no points.
     */
    internal var card: LayoutCoordinates? = null
    /**
     * Keyed by RowLine instance.
     */
    internal val rows = mutableStateMapOf<Any, Offset>()
    internal val lit = mutableStateMapOf<Any, Boolean>()
}
