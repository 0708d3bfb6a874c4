/*
 * One theme entry: an id, display parts, the ThemeChoice and ThemeStyle it applies, and whether it
 * is user-made.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Immutable
import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.app.ui.theme.ThemeStyle

@Immutable
class ThemeItem(
    val id: String,
    val emoji: String,
    val name: String,
    val choice: ThemeChoice,
    val style: ThemeStyle,
    // true — свой стиль пользователя.
    val own: Boolean,
) {
    /**
     * An empty emoji gives just the name; otherwise the emoji and name are joined by a space.
     */
    val title: String get() = if (emoji.isEmpty()) name else "$emoji $name"
}
