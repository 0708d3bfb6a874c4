package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.assistants.AssistantAvatar

/** Отключение лишней анимации. */
private val LocalOnboardingMotion = staticCompositionLocalOf { true }

@Composable
private fun HelloScreen(desktop: Boolean) {
    val motion = LocalOnboardingMotion.current
    // When motion is off the scale starts at 1 and never changes, so the avatar shows at full size
    // with no pop.
    val pop = remember { Animatable(if (motion) 0.6f else 1f) }
    if (motion) {
        // Keyed on Unit, so the pop runs once when the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            pop.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow))
        }
    }
    // Gives -4 to 4 dp, 2200 ms each way, reversing. When motion is off this is 0 and the avatar
    // stays still.
    val float = if (motion) rememberInfiniteTransition(label = "cloud")
        .animateFloat(-4f, 4f, infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "float")
        .value else 0f
    val density = LocalDensity.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(220.dp)
                .background(Brush.radialGradient(listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f), Color.Transparent)), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            AssistantAvatar(
                name = "Облачко",
                avatar = "sky",
                size = 160.dp,
                mood = AssistantAvatars.Mood.Happy,
                modifier = Modifier.graphicsLayer {
                    // The scale is read inside the layer block, so the pop updates the layer
                    // without recomposing the avatar.
                    scaleX = pop.value
                    scaleY = pop.value
                    translationY = with(density) { float.dp.toPx() }
                    // The tilt is not proportional to the offset. It jumps between 2.5 and -2.5
                    // degrees when the offset crosses zero.
                    rotationZ = if (float > 0f) 2.5f else -2.5f
                    shadowElevation = with(density) { 18.dp.toPx() }
                },
            )
        }
        AppText(
            text = Onboarding.title(Onboarding.Page.Hello, desktop),
            style = largeTitleStyle().copy(fontSize = 32.sp, lineHeight = 38.sp),
            textAlign = TextAlign.Center,
        )
        Appear(delayMs = 300) {
            AppText(
                text = Onboarding.welcomeText(desktop),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
