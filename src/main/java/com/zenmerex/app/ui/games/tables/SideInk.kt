package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.graphics.Color

/** Side ink: a colour pair for plus, one for minus, and a single colour for both. */
object SideInk {
    /**
     * In each pair, the first colour is the lighter of the two.
     */
    val Plus = Pair(Color(0xFF3D8BFF), Color(0xFF1556D8))
    val Minus = Pair(Color(0xFFF0485E), Color(0xFFB81B33))
    val Both = Color(0xFF6A4FD8)

    @get:JvmName("plusInk") val plus get() = Plus
    @get:JvmName("minusInk") val minus get() = Minus
    @get:JvmName("bothInk") val both get() = Both
}
