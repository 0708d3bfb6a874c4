package com.zenmerex.app.ui.assistants

import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.Hue

/**
 * One place shown in the rights section.
 */
data class RightsPlace(
    val id: String?,
    val title: String,
    val icon: ImageVector,
    val hue: Hue,
    /** Windows names for this place, if any. */
    val windows: PlaceWindowsWords? = null,
    val name: String = title,
)
