package com.zenmerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

/**
 * Fills the page with [color], unless it already sits inside a [GlassPanel], whose own fill then shows through.
 */
@Composable
fun Modifier.pageBackground(color: Color = MaterialTheme.colorScheme.background): Modifier =
    if (LocalOnGlassPanel.current) this else background(color)

val LocalShellWallpaper: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
val LocalOnGlassPanel: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
val LocalLightEffects: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Moves caption colour part of the way towards [onSurface] so it stays readable on a panel. */
fun panelCaption(onSurfaceVariant: Color, onSurface: Color) = lerp(onSurfaceVariant, onSurface, PANEL_CAPTION_DEEPEN)

/**
 * 0.25 gives a caption made of 75% onSurfaceVariant and 25% onSurface.
 */
const val PANEL_CAPTION_DEEPEN = 0.25f

/** Scales the alpha of [color] by [alpha] when drawn inside a [GlassPanel]. */
@Composable
fun panelPart(color: Color, alpha: Float = 0.5f): Color =
    if (LocalOnGlassPanel.current) color.copy(alpha = color.alpha * alpha) else color

const val SIDE_MENU_MIN_OPACITY = 0.60f
const val PANEL_FILL_ALPHA = 0.84f

@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surfaceContainerLow,
    on: Boolean = true,
    minOpacity: Float = 0f,
    solidWithoutGlass: Boolean = false,
    content: @Composable BoxScope.() -> Unit
) {
    val glassHere = on && glassHere()
    // With LocalLightEffects set, glass is skipped and one of the plain fills below is used
    // instead.
    val glass = glassHere && !LocalLightEffects.current
    // Glass surface when available, otherwise a solid or slightly translucent fill.
    val fill = when {
        glass -> Modifier.clipToBounds().glassSurface(RoundedCornerShape(0.dp), color, minOpacity = minOpacity, zone = GlassZone.Panels)
        on && solidWithoutGlass -> Modifier.background(color)
        // Sets the alpha to 0.84 rather than scaling it, so even a half-transparent colour is
        // drawn at 0.84.
        on -> Modifier.background(color.copy(alpha = PANEL_FILL_ALPHA))
        else -> Modifier
    }
    // Only onSurfaceVariant changes; with on false the theme passes through untouched.
    val scheme = if (on) {
        MaterialTheme.colorScheme.copy(
            onSurfaceVariant = panelCaption(MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.onSurface)
        )
    } else {
        MaterialTheme.colorScheme
    }
    // Nested content sees on, so pageBackground skips its own fill and panelPart fades colours;
    // with on false the panel colour is cleared to null.
    CompositionLocalProvider(LocalOnGlassPanel provides on, LocalPanelColor provides if (on) color else null) {
        MaterialTheme(scheme, MaterialTheme.shapes, MaterialTheme.typography) {
            Box(modifier = modifier.then(fill), content = content)
        }
    }
}
