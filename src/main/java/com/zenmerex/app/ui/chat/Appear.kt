package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** True when [ready] and [key] is not in [seen]; kept for as long as [key] stays the same. */
@Composable
fun rememberFresh(key: String, ready: Boolean, seen: Set<String>): Boolean =
    remember(key) { ready && key !in seen }

/** Slide/fade in from below. Only animates when [play] is set; otherwise the
 *  modifier is returned unchanged. */
@Composable
fun Modifier.appearFromBelow(play: Boolean, rise: Dp = 18.dp): Modifier {
    if (!play) return this
    // Remembered so that recompositions keep the current progress instead of restarting at zero.
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once while this stays in composition.
        t.animateTo(1f, tween(durationMillis = 340, easing = FastOutSlowInEasing))
    }
    val px = with(LocalDensity.current) { rise.toPx() }
    return graphicsLayer {
        alpha = t.value
        // At t = 0.5 with the default 18.dp rise, the layer sits 9.dp low.
        translationY = (1f - t.value) * px
    }
}
