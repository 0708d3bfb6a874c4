package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen

/** Host that capture parts register under; null unless provided. */
public val LocalTalkHost: ProvidableCompositionLocal<Any?> = staticCompositionLocalOf { null }

/**
 * While [ScreenCapture.on] is set, registers this composable as a capture part:
 * its content is recorded into a graphics layer and its on-screen origin and
 * size are tracked. Otherwise the modifier is returned unchanged.
 */
@Composable
public fun Modifier.screenPart(overlay: Boolean = false): Modifier {
    if (!ScreenCapture.on) return this
    val layer = rememberGraphicsLayer()
    val host = LocalTalkHost.current
    // Stable identity for this part's registration.
    val key = remember { Any() }
    // A new part is built whenever the layer or host changes, so the effect below re-registers it
    // under the same key.
    val part = remember(layer, host) { ScreenCapture.Part(layer, overlay, host) }
    DisposableEffect(part) {
        ScreenCapture.add(key, part)
        onDispose { ScreenCapture.remove(key) }
    }
    // If the screen position cannot be read, origin falls back to Offset.Zero.
    return this
        .onGloballyPositioned { c ->
            part.origin = runCatching { c.positionOnScreen() }.getOrDefault(Offset.Zero)
            part.size = c.size
        }
        .drawWithContent {
            // Content is drawn only through the layer, so what appears on screen is exactly what
            // the layer holds for capture.
            layer.record { this@drawWithContent.drawContent() }
            drawLayer(layer)
        }
}
