package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.util.lerp
import com.zenmerex.app.core.games.tables.TwentyOne
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

// Sign of a '±' row card, taken from its value; null for any other side.
private fun signOf(c: TwentyOne.RowCard): Char? {
    c.side?.takeIf { it[0] == '±' }?.let { return if (c.v < 0) '-' else '+' }
    return null
}

@Composable
fun Flying(
    s: Stage,
    key: String,
    isNew: Boolean,
    from: Offset,
    to: Offset,
    w: Float,
    tilt: Float,
    still: Boolean,
    ms: Int,
    delayMs: Int = 0,
    content: @Composable (Modifier) -> Unit,
) {
    // Keyed on the card, so progress restarts only when the key changes; a card that is not new
    // starts at rest and never animates.
    val p = remember(key) { Animatable(if (isNew) 0f else 1f) }
    LaunchedEffect(key) {
        if (p.value < 1f) {
            if (delayMs > 0) delay(delayMs.toLong())
            p.animateTo(
                1f,
                if (still) tween(120, easing = LinearEasing)
                else spring(dampingRatio = 0.74f, stiffness = 115200f / ms)
            )
        }
    }
    val density = LocalDensity.current
    // the offset reads the animated progress in a deferred lambda, so the state
    // change is scoped to the layout phase, off the composition path.
    val pos = Modifier
        .offset {
            val prog = p.value
            if (still) IntOffset(
                ((from.x + (to.x - from.x) * prog) - s.d(w).toPx() / 2f).roundToInt(),
                ((from.y + (to.y - from.y) * prog) - s.d(w * 1.4f).toPx() / 2f).roundToInt()
            ) else {
                val a = 1f - prog
                val cx = lerp(from.x, to.x, 0.5f) + sin(prog * PI).toFloat() * dp(80f, density)
                val cy = lerp(from.y, to.y, 0.5f) + sin(prog * PI * 0.8f).toFloat() * dp(160f, density)
                // Quadratic Bézier from start to target through the arched control point, shifted
                // by half the card size so the card is centred on the path.
                IntOffset(
                    ((a * a * from.x + 2f * a * prog * cx + prog * prog * to.x) - s.d(w).toPx() / 2f).roundToInt(),
                    ((a * a * from.y + 2f * a * prog * cy + prog * prog * to.y) - s.d(w * 1.4f).toPx() / 2f).roundToInt()
                )
            }
        }
        .size(s.d(w), s.d(w * 1.4f))
    content(
        pos.graphicsLayer {
            val prog = p.value
            if (still) {
                // Grows from 40% to full size while fading in.
                val k = EaseOutCubic.transform(prog)
                scaleX = 0.4f + 0.6f * k
                scaleY = 0.4f + 0.6f * k
                alpha = k
            } else {
                val rot = tilt * (1f - prog)
                // Lift is zero at both ends, so scale, shadow and lift settle at 1, 10 and 0.
                val lift = sin(prog * PI).toFloat()
                val b = 1f + 0.05f * lift
                scaleX = b
                scaleY = b
                shadowElevation = 10f + 18f * lift
                translationY = dp(-30f, this) * lift
                // At progress 1 the tilt term is zero and the wobble is scaled by zero lift, so
                // the card lands unrotated.
                rotationZ = (rot + 8f * sin(prog * PI * 1.2f).toFloat()) * lift + rot * prog
                rotationX = 10f * lift
            }
        }
    )
}
