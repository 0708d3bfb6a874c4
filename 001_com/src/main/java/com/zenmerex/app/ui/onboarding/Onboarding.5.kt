package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

val LocalOnboardingMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** Animates [content] in after [delayMs] when onboarding motion is enabled; otherwise shows it at once. */
@Composable
fun Appear(
    delayMs: Int,
    modifier: Modifier = Modifier,
    fromX: Dp = 0.dp,
    fromY: Dp = 14.dp,
    content: @Composable () -> Unit,
) {
    val motion = LocalOnboardingMotion.current
    // Starting at 1 with motion off shows content fully placed and opaque; remember keeps this
    // start even if motion later changes.
    val t = remember { Animatable(if (motion) 0f else 1f) }
    if (motion) {
        // Keyed on Unit, so a later change to delayMs does not restart the animation.
        LaunchedEffect(Unit) {
            delay(delayMs.toLong())
            t.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
        }
    }
    val density = LocalDensity.current
    Box(
        modifier = modifier.graphicsLayer {
            // Reading the value inside graphicsLayer lets each animation frame update only the
            // layer, without recomposing content.
            val v = t.value
            translationX = with(density) { (fromX.toPx() * (1f - v)) }
            // At v = 0.5 with the default 14.dp, content sits 7.dp low at half alpha.
            translationY = with(density) { (fromY.toPx() * (1f - v)) }
            alpha = v
        }
    ) { content() }
}

/** Becomes true after [after] ms when onboarding motion is enabled; otherwise true immediately. */
@Composable
private fun reached(after: Int): Boolean {
    val motion = LocalOnboardingMotion.current
    val onState = remember { mutableStateOf(!motion) }
    if (motion) {
        LaunchedEffect(Unit) {
            delay(after.toLong())
            onState.value = true
        }
    }
    return onState.value
}
