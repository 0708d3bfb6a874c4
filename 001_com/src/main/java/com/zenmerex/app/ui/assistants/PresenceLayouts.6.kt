package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.WindowWidth
import com.zenmerex.app.ui.windowClass

/**
 * Surfaces outside any PresenceLooked read Shaded.
 */
private val LocalPresenceLook = compositionLocalOf<PresenceLook> { PresenceLook.Shaded }

/**
 * Renders [content] with [look] provided through [LocalPresenceLook], so every `presence*`
 * surface inside it picks up that look without a flag being passed down.
 */
@Composable
fun PresenceLooked(look: PresenceLook, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPresenceLook provides look) { content() }
}

/** Shadow room shared by the presence surfaces. */
val PRESENCE_SHADOW_ROOM: Float = 0.2f

/**
 * Re-provides [LocalDensity] with [scale]× the ambient density, so every size authored in raw
 * `dp` inside [content] renders `scale×` bigger — text, shapes, stroke widths, and all.
 * `scale = 1f` is the identity and leaves the density untouched.
 *
 * `sp` text already multiplies by `fontScale` internally, so it grows by `scale × fontScale`.
 */
@Composable
fun PresenceScaled(scale: Float, content: @Composable () -> Unit) {
    val ambient = LocalDensity.current
    // This is an exact float match, so any other value, even a near-1 result of arithmetic,
    // installs a new Density.
    if (scale == 1f) {
        content()
    } else {
        // Only density is multiplied and fontScale is carried over, so with density 2.0 and scale
        // 1.5 each dp becomes 3 px and 10.dp draws 30 px.
        CompositionLocalProvider(
            LocalDensity provides Density(ambient.density * scale, ambient.fontScale),
            content = content
        )
    }
}

/** Face-side size for the comm-row platforms: 136.dp from Medium window width up, 104.dp below. */
@Composable
fun commFaceSide(): Dp = if (windowClass().width >= WindowWidth.Medium) 136.dp else 104.dp
