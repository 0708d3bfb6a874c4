package com.zenmerex.app.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

import com.zenmerex.app.ui.Hue

/** Строка списка преимуществ. */
data class Perk(
    val title: String,
    val icon: ImageVector,
    val hue: Hue,
    val soon: Boolean = false,
) {
    /** Already in the subscription, not only promised. */
    val ready: Boolean get() = !soon
}
