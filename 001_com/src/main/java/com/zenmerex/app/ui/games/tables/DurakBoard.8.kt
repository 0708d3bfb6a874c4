package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableView
import kotlin.math.PI
import kotlin.math.sin

// The finished bout's cards flying off the table on an arc, shrinking and vanishing on arrival.
@Composable
private fun BoxScope.BoutGone(
    s: Stage,
    v: TableView,
    lay: LayoutD,
    places: List<Offset>,
    spots: Map<Int, SpotD>,
    still: Boolean,
    common: DeckArt,
    b: BoardD,
) {
    // A bout on its way out and the stage point its cards fly to.
    class Gone(val to: Offset)

    val density = LocalDensity.current
    val action = v.lastAction
    // Recomputed only when lastAction changes. Any other action, or a Cards seat missing from
    // spots, yields null and nothing is drawn.
    val g = remember(action) {
        when (action) {
            is Durak.Action.Cards -> spots[action.seat]?.let { Gone(it.center) }
            is Durak.Action.Beat -> Gone(lay.discard)
            else -> null
        }
    } ?: return
    // Keyed by the bout so each new bout restarts from 0. When still, it starts at 1 and no flight
    // is shown.
    val p = remember(g) { Animatable(if (still) 1f else 0f) }
    LaunchedEffect(g) {
        if (still) {
            p.snapTo(1f)
        } else {
            p.animateTo(1f, tween(520))
        }
    }
    val w = lay.cardW
    places.forEach { from ->
        Box(
            Modifier
                .offset {
                    val t = p.value.coerceIn(0f, 1f)
                    // Subtracting half the width, and below 0.7·w (half of the 1.4·w height),
                    // centers the card on its path.
                    val x = from.x + (g.to.x - from.x) * t - w / 2
                    // Lifts on an arc above the straight line between start and target.
                    val y = from.y + (g.to.y - from.y) * t - w * 0.7f - 40f * sin(PI * t).toFloat()
                    // Positions are in stage units, converted through s.d to Dp and then to whole
                    // pixels.
                    with(density) { IntOffset(s.d(x).roundToPx(), s.d(y).roundToPx()) }
                }
                .graphicsLayer {
                    // Cards stay fully visible in flight and vanish only once progress reaches 1.
                    alpha = if (p.value >= 1f) 0f else 1f
                    // Shrinks linearly from full size to 0.65 at arrival, e.g. 0.825 at the
                    // halfway point.
                    val sc = 1f - 0.35f * p.value
                    scaleX = sc
                    scaleY = sc
                }
        ) {
            common.Back(b, Modifier.size(s.d(w), s.d(w * 1.4f)))
        }
    }
}

// A seat whose player dropped out of the round: only a faded face remains.
@Composable
private fun BoxScope.DroppedSeat(s: Stage, face: Color, size: Dp) {
    Box(
        Modifier
            .align(Alignment.Center)
            .size(size)
            .graphicsLayer { alpha = 0.35f }
            .background(face, CircleShape)
    )
}

// A seat whose player is offline; tapping it still reaches the player.
@Composable
private fun BoxScope.AwaySeat(s: Stage, face: Color, size: Dp, onTap: () -> Unit = {}, name: String) {
    Box(
        Modifier
            .align(Alignment.Center)
            .size(size)
            .semantics { contentDescription = name + " \u043d\u0435 \u0432 \u0441\u0435\u0442\u0438" }
            .clickable(onClick = onTap)
            .background(face.copy(alpha = 0.5f), CircleShape)
    )
}
