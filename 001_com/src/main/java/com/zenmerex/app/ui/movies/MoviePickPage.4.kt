package com.zenmerex.app.ui.movies

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.max

/**
 * The swipe card's frame: the card is moved and tilted by the [swipe] offset in a graphics
 * layer, takes drags through pointer input and taps through a click, and shows a stamp for
 * the status it is pulled or thrown towards.
 */
@Composable
private fun BoxWithConstraintsScope.swipeCardContent(
    swipe: SwipeState,
    threshold: Float,
    cardKey: String,
    scope: CoroutineScope,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
    again: Boolean,
) {
    val density = LocalDensity.current
    // The fly-off target: comfortably past the frame edge.
    swipe.far = with(density) { maxOf(maxWidth, maxHeight).toPx() } * 1.2f

    val shown by remember(swipe, threshold) {
        // Half of threshold is passed to SwipeState.at, so the stamp can show before the pull
        // reaches threshold. A thrown status overrides whatever the offset says.
        derivedStateOf { swipe.thrown ?: SwipeState.at(swipe.offset.value.x, swipe.offset.value.y, threshold * 0.5f) }
    }
    // Fades the stamp in. For example, with threshold 300 and offset (-150, 60), the larger axis
    // gives 0.5.
    val pull by remember(swipe, threshold) {
        derivedStateOf {
            (max(abs(swipe.offset.value.x), abs(swipe.offset.value.y)) / threshold).coerceIn(0f, 1f)
        }
    }
    // Moves the card with the offset and tilts it with the horizontal drag.
    val layer = remember(swipe) {
        { move: GraphicsLayerScope ->
            move.translationX = swipe.offset.value.x
            move.translationY = swipe.offset.value.y
            // Tilt is x/60 degrees, capped at ±12. For example, 300px gives 5° and 900px hits the
            // 12° cap.
            move.rotationZ = (swipe.offset.value.x / 60f).coerceIn(-12f, 12f)
        }
    }
    // Remembered so pointerInput restarts only for a new card, threshold or scope, not on every
    // recomposition.
    val drag = remember(swipe, threshold, scope) { swipe.handling(threshold, scope) }

    // The offset is read inside the layer block, so drag frames redraw without recomposing.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer(layer)
            .pointerInput(cardKey, drag)
            .clickable(
                enabled = swipe.thrown == null,
                role = Role.Button,
                onClickLabel = "Открыть карточку фильма",
                onClick = onTap,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Drawn after content, so the stamp sits on top of the card.
        shown?.let { status ->
            // A thrown card shows its stamp at full strength.
            Stamp(
                status = status,
                again = again,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp)
                    .alpha(if (swipe.thrown != null) 1f else pull),
            )
        }
    }
}
