package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableView
import kotlin.math.abs
import kotlin.math.sin

private val sumGold = Color(0xFFF2C14E)

private val sumGoldSoft = Color(0xFFFFECAA)

private val sumRed = Color(0xFFF0485E)

private val sumRedSoft = Color(0xFFFFA0AA)

/**
 * Смещение летящей карты: линейно от [from] к [to] по доле [p], с дугой вверх `46·sin(π·t)`.
 * При `still` карта стоит в [to]. Координаты переводятся в dp через [Stage.d] и в пиксели через [density].
 */
private fun Modifier.flyingOffset(
    p: Animatable<Float, *>,
    to: Offset,
    from: Offset,
    still: Boolean,
    density: Density,
    s: Stage,
): Modifier {
    return this.offset {
        val t = p.value
        // Only the arc uses the clamped value, so an overshooting animation cannot flip the arc
        // below the straight path, while the linear part still follows the raw value.
        val tt = t.coerceIn(0f, 1f)
        val x = if (still) to.x else from.x + (to.x - from.x) * t
        // The arc peaks at t = 0.5, 46 units above the straight line's midpoint, before Stage.d
        // conversion.
        val y = if (still) to.y else
            from.y + (to.y - from.y) * t - 46f * sin(Math.PI * tt).toFloat()
        with(density) {
            IntOffset(
                s.d(x).roundToPx(),
                s.d(y).roundToPx(),
            )
        }
    }
}

/**
 * Альфа, поворот и масштаб летящей карты: в полёте поворот идёт от −8° к [rot], масштаб — от 0.86 к 1.
 * При `still` карта только проявляется в своём повороте [rot].
 */
private fun Modifier.flyingGraphics(
    p: Animatable<Float, *>,
    still: Boolean,
    rot: Float,
): Modifier {
    return this.graphicsLayer {
        val t = p.value
        // In flight the card is hidden only at t ≤ 0 and fully opaque otherwise; only a still card
        // fades in.
        alpha = if (still) t.coerceIn(0f, 1f) else if (t <= 0f) 0f else 1f
        // With rot = 10 and t = 0.5, this gives 5 − 4 = 1°.
        rotationZ = if (still) rot else rot * t.coerceIn(0f, 1f) + (-8f) * (1f - t.coerceIn(0f, 1f))
        val sc = if (still) 1f else 0.86f + 0.14f * t.coerceIn(0f, 1f)
        scaleX = sc
        scaleY = sc
    }
}

/** Горизонтальное «дрожание» бейджа суммы: амплитуда 4 dp, масштаб [Stage.k]. */
private fun Modifier.total21Shake(shake: Animatable<Float, *>, s: Stage): Modifier {
    return this.graphicsLayer {
        translationX = shake.value * 4.dp.toPx() * s.k
    }
}

/**
 * Фон бейджа суммы: свечение (радиальный градиент) и контур по [state]; у Gold свечение
 * растёт со [flash]. Толщины масштабируются [s].
 */
private fun Modifier.total21DrawBehind(
    state: TableView.Sum,
    flash: Animatable<Float, *>,
    s: Stage,
): Modifier {
    return this.drawBehind {
        // Glows extend past the badge bounds: Gold ranges from 1.9r at flash 0 to 2.4r at flash 1.
        // The gradient radius equals the circle radius, so the glow fades out exactly at its edge.
        val r = size.minDimension / 2f
        when (state) {
            TableView.Sum.Gold -> {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(sumGold.copy(alpha = 0.65f + 0.30f * flash.value),
                            Color.Transparent),
                        center = center, radius = r * (1.9f + 0.5f * flash.value),
                    ),
                    radius = r * (1.9f + 0.5f * flash.value),
                )
                // The stroke is centred on r + 3 dp with width 3 dp, so it spans r + 1.5 to r +
                // 4.5 dp and leaves a gap from the badge.
                drawCircle(
                    color = sumGoldSoft.copy(alpha = 0.65f),
                    radius = r + 3.dp.toPx() * s.k,
                    style = Stroke(width = 3.dp.toPx() * s.k),
                )
            }
            TableView.Sum.Red -> {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(sumRed.copy(alpha = 0.5f), Color.Transparent),
                        center = center, radius = r * 1.8f,
                    ),
                    radius = r * 1.8f,
                )
                drawCircle(
                    color = sumRedSoft.copy(alpha = 0.45f),
                    radius = r + 3.dp.toPx() * s.k,
                    style = Stroke(width = 3.dp.toPx() * s.k),
                )
            }
            // The radius offset is half the stroke width, so the ring's inner edge sits exactly on
            // r. The same holds for the default ring (1 dp and 2 dp).
            TableView.Sum.Turn -> drawCircle(
                color = sumGold, radius = r + 1.25.dp.toPx() * s.k,
                style = Stroke(width = 2.5.dp.toPx() * s.k),
            )
            else -> drawCircle(
                color = Color.White.copy(alpha = 0.14f), radius = r + 1.dp.toPx() * s.k,
                style = Stroke(width = 2.dp.toPx() * s.k),
            )
        }
    }
}

/** Семантика итоговой суммы для скрин-ридера. */
private fun Modifier.total21Semantics(value: Int, label: String?): Modifier {
    return this.semantics {
        // With a null label this gives "Сумма 17"; with a label it gives "Сумма 17, <label>".
        val per = if (label != null) ", $label" else ""
        contentDescription = "Сумма $value$per"
    }
}

/** Переворот карты: scaleX идёт 1→0→1, пока [flip] меньше 1. */
private fun Modifier.hand21FlipScale(flip: Animatable<Float, *>): Modifier {
    return this.graphicsLayer {
        // flip 0 → 0.5 → 1 gives scale 1 → 0 → 1. The 0.02 floor keeps a sliver visible at the
        // midpoint.
        val flipped = abs(1f - 2f * flip.value)
        scaleX = if (flip.value < 1f) flipped.coerceAtLeast(0.02f) else 1f
    }
}

/** Тап по карте: у поднятой карты снимает выбор, иначе выбирает [c]. */
private fun Modifier.hand21Select(
    lifted: Boolean,
    c: String,
    selected: MutableState<String?>,
): Modifier {
    return this.clickable {
        // One shared state holds the selection, so selecting a card replaces any previous choice.
        selected.value = if (lifted) null else c
    }
}

private fun Modifier.hand21Semantics(c: String): Modifier {
    return this.semantics {
        contentDescription = "Своя карта ${sideWords(c)}"
        role = Role.Button
    }
}

/** Увеличенный масштаб карты. */
private fun Modifier.hand21LiftScale(): Modifier {
    return this.graphicsLayer {
        scaleX = 1.09f
        scaleY = 1.065f
    }
}
