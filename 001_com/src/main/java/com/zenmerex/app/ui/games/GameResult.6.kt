package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.WindowWidth
import kotlinx.coroutines.launch

// Full-screen end-of-game overlay: a dimmed backdrop that closes on tap, and the end card
// sized to the window width and placed by a policy keyed on the board's bounds.
@Composable
fun EndOverlay(
    end: EndFace,
    shown: Boolean,
    // Where the board sits in the window; the card is placed over it when known.
    board: Rect?,
    voice: GameVoice,
    waitingSay: Boolean,
    actions: EndActions,
    onClose: () -> Unit,
) {
    val density = LocalDensity.current
    val dim = remember { Animatable(0f) }
    val card = remember { Animatable(0f) }
    val face = remember { Animatable(0f) }
    // Once hidden, the card keeps its place while it fades.
    val still = !shown

    // Each change of shown restarts all three animations from their current values.
    LaunchedEffect(shown) {
        val target = if (shown) 1f else 0f
        launch { dim.animateTo(target) }
        launch { card.animateTo(target) }
        face.animateTo(target)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Compact widths keep 22dp on each side, capped at 368dp: 300dp gives 256dp.
        val width = if (WindowWidth.of(maxWidth) >= WindowWidth.Medium) 400.dp else {
            (maxWidth - 44.dp).coerceAtMost(368.dp)
        }
        val narrow = maxWidth < 356.dp

        // Backdrop: tapping outside the card closes the overlay.
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer { alpha = dim.value }
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) }
                .semantics {
                    dismiss {
                        onClose()
                        true
                    }
                }
        )

        // A new policy whenever the board or density changes makes the card be placed again.
        val policy = remember(board, density) {
            MeasurePolicy { measurables, constraints ->
                val placeable = measurables.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Centre the card on the board when known, else on the screen, kept inside a margin.
                    val margin = with(density) { 16.dp.roundToPx() }
                    val centerX = board?.center?.x ?: (constraints.maxWidth / 2f)
                    val centerY = board?.center?.y ?: (constraints.maxHeight / 2f)
                    val x = (centerX - placeable.width / 2f).toInt()
                        .coerceIn(margin, maxOf(margin, constraints.maxWidth - placeable.width - margin))
                    val y = (centerY - placeable.height / 2f).toInt()
                        .coerceIn(margin, maxOf(margin, constraints.maxHeight - placeable.height - margin))
                    placeable.place(x, y)
                }
            }
        }

        Layout(
            content = {
                Box(
                    Modifier.width(width)
                        // Touches on the card are consumed so they don't reach the backdrop.
                        .pointerInput(Unit) {
                            awaitEachGesture {
                                // Catches the down even if the card's own controls already
                                // consumed it, so no press on the card slips past this handler.
                                awaitFirstDown(requireUnconsumed = false).consume()
                                // Keeps waiting until every pointer lifts, so the whole gesture is
                                // swallowed and not just its first down.
                                while (awaitPointerEvent().changes.any { it.pressed }) Unit
                            }
                        }
                        .graphicsLayer {
                            alpha = card.value
                            if (!still) {
                                // At card.value 0.5, the scale is 0.95 and the offset is 12dp;
                                // both reach rest at 1.
                                val grow = 0.9f + 0.1f * card.value
                                scaleX = grow
                                scaleY = grow
                                translationY = with(density) { 24.dp.toPx() } * (1f - card.value)
                            }
                        },
                ) {
                    EndCard(end, narrow, voice, waitingSay, actions, face.value)
                }
            },
            measurePolicy = policy,
        )
    }
}
