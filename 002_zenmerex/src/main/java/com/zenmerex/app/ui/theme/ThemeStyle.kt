package com.zenmerex.app.ui.theme

import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.GlassZones

/**
 * Всё, что меняет вид интерфейса.
 */
data class ThemeStyle(
    val font: String = LookDefaults.FONT,
    val agentBubbles: Boolean = LookDefaults.AGENT_BUBBLES,
    // Настройки стекла: общее, для пузырей и по зонам.
    val glass: GlassPrefs = GlassPrefs(),
    val bubbleGlass: GlassPrefs = GlassPrefs(),
    val glassZones: GlassZones = GlassZones(),
)
