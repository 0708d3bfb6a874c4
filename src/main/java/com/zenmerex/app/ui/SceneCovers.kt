package com.zenmerex.app.ui

import androidx.compose.runtime.mutableIntStateOf

/**
 * Contatore delle scene di copertura aperte. [count] non scende mai sotto
 * zero.
 */
object SceneCovers {
    private val open = mutableIntStateOf(0)

    val count: Int get() = open.intValue

    internal fun add() {
        open.intValue += 1
    }

    internal fun remove() {
        // An unmatched remove at zero leaves the count at zero, not negative.
        open.intValue = (open.intValue - 1).coerceAtLeast(0)
    }
}
