package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText

/** Avanza a la siguiente página o, si ya está en la última, completa el onboarding. */
private fun advanceOrFinish(last: Int, at: MutableIntState, onDone: () -> Unit) {
    // last is the final valid index. Reaching it calls onDone and leaves the page index unchanged,
    // so the index never goes past last.
    if (at.intValue < last) at.intValue++ else onDone()
}

/** Capa del "Hola" de la primera pantalla: escala, fundido y desplazamiento vertical. */
private fun helloScaleLayer(
    pop: Animatable<Float, AnimationVector1D>,
    density: Density,
    offset: Float,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.scaleX = pop.value
    graphicsLayer.scaleY = pop.value
    // Maps pop from 0.6–1 onto alpha 0–1, so the word stays invisible until it is 60% scaled. For
    // example, pop 0.8 gives alpha 0.5. Overshoot above 1 is clamped to fully opaque.
    graphicsLayer.alpha = ((pop.value - 0.6f) / 0.4f).coerceIn(0f, 1f)
    // offset is taken as dp and converted because translationY is in pixels.
    graphicsLayer.translationY = with(density) { offset.dp.toPx() }
}

@Composable
private fun helloMessage(desktop: Boolean) {
    val s = Onboarding.text(Onboarding.Page.Hello, desktop)
    AppText(
        s,
        modifier = Modifier.padding(horizontal = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp, lineHeight = 26.sp),
    )
}

/** Capa de aparición: fundido y desplazamiento desde (fromX, fromY) hasta su sitio. */
private fun appearLayer(
    t: Animatable<Float, AnimationVector1D>,
    density: Density,
    fromX: Dp,
    fromY: Dp,
    graphicsLayer: GraphicsLayerScope,
) {
    // Fade progresivo + desplazamiento hacia su posición (translationX/Y).
    graphicsLayer.alpha = t.value
    // The offset shrinks linearly to zero. With fromX = 24.dp and t = 0.5, the shift is 12.dp; at
    // t = 1 the layer rests in place.
    graphicsLayer.translationX = with(density) { fromX.toPx() } * (1f - t.value)
    graphicsLayer.translationY = with(density) { fromY.toPx() } * (1f - t.value)
}

/** Etiqueta accesible de los fotogramas de la demo. */
private fun demoDescription(description: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = description
}

/** Contenido de un fotograma de la demo: columna con separación uniforme. */
@Composable
private fun demoShotContent(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Texto de una burbuja de demo. */
@Composable
private fun bubbleText(text: String) {
    AppText(
        text,
        Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Capa de un punto del indicador de escritura: sube y se aclara según [lift]. */
private fun typingLayer(density: Density, lift: Float, graphicsLayer: GraphicsLayerScope) {
    // A negative translation moves the dot up. lift = 1 raises it 3.dp at full alpha, and lift = 0
    // leaves it in place at alpha 0.45.
    graphicsLayer.translationY = -with(density) { 3.dp.toPx() } * lift
    graphicsLayer.alpha = 0.45f + 0.55f * lift
}
