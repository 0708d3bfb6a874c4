package com.zenmerex.app.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row in the settings table of contents, plus the accent [hue] that
 * tints the row.
 *
 * [subtitle] is an optional secondary line under the row title.
 *
 * [value] is an optional trailing label for the row.
 *
 * [busy] marks the row as busy.
 *
 * [count] is an optional count shown for the row.
 */
@Immutable
internal class SettingsSection(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val subtitle: String? = null,
    val value: String? = null,
    val busy: Boolean = false,
    val count: Int = 0,
    val hue: Hue = Hue.Accent,
)
