package com.zenmerex.app.ui.theme

import androidx.compose.runtime.Immutable
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.GlassZones

/**
 * How the interface decorates itself: font, agent bubbles and glass.
 *
 * Kept separate from [ThemeChoice], which holds the palette and brand gradient.
 */
@Immutable
data class ThemeStyle(
    val font: String = "system",
    val agentBubbles: Boolean = false,
    val glass: GlassPrefs = GlassPrefs(),
    val bubbleGlass: GlassPrefs = GlassPrefs(),
    val glassZones: GlassZones = GlassZones(),
)
