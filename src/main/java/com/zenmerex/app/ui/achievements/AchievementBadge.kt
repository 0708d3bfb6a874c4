/*
 * Draws hexagonal achievement badges in Compose. hexagon builds a vertex-up hexagon path in a
 * 0..100 grid scaled by k, and both drawing functions lay out every shape in that grid, with k
 * taken from the canvas's smaller side. AchievementBadge picks the state, the icon painter and the
 * shadow, and draws either the full or the outline variant on a square Canvas. It then overlays a
 * tier pill and a novelty dot as child Boxes. BadgeFan and BadgeRow place several badges as
 * achieved, with tier pills off, by offsetting each one inside a Box sized to their combined span.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.achievements.Achievement
import com.zenmerex.app.core.achievements.AchievementRarity
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.LocalOnCard
import com.zenmerex.app.ui.pageColor
import com.zenmerex.app.ui.theme.LocalAppTokens

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

/**
 * Правильный шестиугольник радиуса [r] с центром (50, 50) в координатах 0..100,
 * вершиной вверх, масштабированный на [k].
 */
private fun hexagon(r: Float, k: Float): Path {
    val path = Path()
    for (i in 0 until 6) {
        // Angles start at -90 degrees and step by 60, so i = 0 gives the top vertex. For r = 44
        // and k = 1 that vertex is (50, 6), and i = 3 gives the bottom one at (50, 94).
        val a = (-90.0 + 60.0 * i) * PI / 180.0
        val x = (50f + r * cos(a)).toFloat() * k
        val y = (50f + r * sin(a)).toFloat() * k
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    return path
}

/**
 * Гексагональный бейдж достижения.
 *
 * @param a     достижение (его `icon` определяет рисунок)
 * @param look  состояние бейджа: [BadgeLook.Got], [BadgeLook.Off] либо [BadgeLook.Secret] («?»)
 * @param outline контурный вариант бейджа вместо полного
 */
@Composable
fun AchievementBadge(
    a: Achievement,
    look: BadgeLook,
    size: Dp,
    modifier: Modifier = Modifier,
    fresh: Boolean = false,
    tier: Boolean = true,
    shadow: Boolean = true,
    outline: Boolean = false,
) {
    val appTokens = LocalAppTokens.current
    val dark = appTokens?.dark == true
    // Outline badges count as not achieved here, so they get neither the shadow nor a
    // rarity-coloured pill even when look is Got.
    val got = look == BadgeLook.Got && !outline
    val ink = if (dark) Color.White else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f)
    // Secret badges swap the real icon for the question mark, and the look check in the drawing
    // functions also keeps the '@draught' shape hidden for them.
    val iconId = if (look == BadgeLook.Secret) "question_mark" else a.icon
    // Ids starting with '@' have no vector icon, so painter stays null. Only the '@draught' branch
    // draws anything for such ids, and any other '@' id leaves the centre empty.
    val icon = remember(iconId) { if (iconId.startsWith("@")) null else AchievementIcons.of(iconId) }
    val painter = icon?.let { rememberVectorPainter(it) }
    // цвет подложки: карточки, если бейдж на карточке, иначе фона страницы
    val subtle = if (LocalOnCard.current) cardColor() else pageColor()
    Box(modifier.size(size)) {
        // тень в форме гексагона — только у достигнутого бейджа от 30dp
        val shadowMod = if (shadow && got && size >= 30.dp)
            Modifier.shadow(
                size * 0.05f, HexShape,
                ambientColor = Color(if (dark) 0x73000000 else 0x331E1446),
                spotColor = Color(if (dark) 0x73000000 else 0x331E1446),
            )
        else Modifier
        Canvas(Modifier.size(size).then(shadowMod)) {
            if (outline) drawOutlineBadge(a, look, ink, painter)
            else drawBadge(a, look, dark, painter)
        }
        // чип с номером ступени — поверх нижнего края
        val tierNum = a.tier
        if (tier && tierNum != null && look != BadgeLook.Secret && size >= 44.dp) {
            val (pillBg, pillFg) = BadgeArt.pill(if (got) a.rarity else null, dark)
            // Text size never drops below 10: a 44dp badge gives 6.6, which is raised to 10, while
            // a 100dp badge gives 15. The same number sets the pill's horizontal padding in dp.
            val ts = max(10f, size.value * 0.15f)
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = size * 0.04f)
                    .border(2.dp, subtle, RoundedCornerShape(50))
                    .padding(2.dp)
                    .background(pillBg, RoundedCornerShape(50))
                    .padding(horizontal = (ts * 0.5f).dp),
            ) {
                AppText(
                    tierNum.toString(), color = pillFg,
                    fontSize = ts.sp, lineHeight = (ts + 4).sp, fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        if (fresh) {
            // точка новизны в правом верхнем углу, обведённая цветом подложки
            val dot = max(10f, size.value * 0.18f)
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = size * 0.04f, y = size * 0.02f)
                    .size((dot + 4).dp)
                    .background(subtle, CircleShape)
                    .padding(2.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
            )
        }
    }
}

/**
 * Полный бейдж: кайма, заливка внутреннего гексагона, блик у достигнутого и иконка.
 */
fun DrawScope.drawBadge(a: Achievement, look: BadgeLook, dark: Boolean, painter: VectorPainter?) {
    val got = look == BadgeLook.Got
    // Every coordinate below is in 0..100 units times k. On a non-square canvas the badge uses the
    // smaller side and sits at the top-left.
    val k = size.minDimension / 100f

    // кайма: у достигнутого — по редкости, иначе выцветшая
    val rim = if (got) BadgeArt.rim(a.rarity)
    else if (dark) BadgeArt.OFF_RIM_DARK else BadgeArt.OFF_RIM_LIGHT

    // Secret-rarity badges get a diagonal gradient across the whole box. Other badges run the rim
    // colours from the outer hexagon's top vertex at 6 to its bottom vertex at 94.
    val aura = if (got && a.rarity == AchievementRarity.Secret)
        Brush.linearGradient(rim, Offset.Zero, Offset(100f * k, 100f * k))
    else
        Brush.verticalGradient(rim, 6f * k, 94f * k)

    val outer = hexagon(44f, k)
    drawPath(outer, aura)
    val rimStroke = 10f * k
    // Stroking the same path at width 10k widens the rim by 5 units on each side, and the round
    // join keeps the top of the rim inside the box at y = 1.
    drawPath(outer, aura, style = Stroke(rimStroke, join = StrokeJoin.Round))

    // The inner hexagon spans y 15..85, which is why the fill gradient uses those bounds. Its 7k
    // stroke pushes the edge out to about radius 38.5, so a band of the rim stays visible around
    // it.
    val inner = hexagon(35f, k)
    val misc = if (got)
        Brush.verticalGradient(BadgeArt.fill(a.section), 15f * k, 85f * k)
    else
        SolidColor(if (dark) BadgeArt.OFF_FILL_DARK else BadgeArt.OFF_FILL_LIGHT)
    drawPath(inner, misc)
    val borderW = 7f * k
    drawPath(inner, misc, style = Stroke(borderW, join = StrokeJoin.Round))
    if (got) {
        // The oval spans x -12..92 and y -10..50, so once clipped to the inner hexagon it lights
        // only the top half. It fades from 48% white at y = -10 to clear at y = 50.
        clipPath(inner, ClipOp.Intersect) {
            drawOval(
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.48f), Color.White.copy(alpha = 0f)),
                    -10f * k, 50f * k,
                ),
                topLeft = Offset(-12f * k, -10f * k), size = Size(104f * k, 60f * k),
            )
        }
        drawPath(inner, Color.White.copy(alpha = 0.35f), style = Stroke(1.2f * k, join = StrokeJoin.Round))
    }

    val ink = if (got) Color.White
    else if (dark) BadgeArt.OFF_ICON_DARK else BadgeArt.OFF_ICON_LIGHT
    // иконка по центру, 44% стороны
    val s = 44f * k
    // The '@draught' id is drawn by hand instead of from a painter. Its outline takes the
    // section's bottom colour when achieved and a fixed grey otherwise.
    if (a.icon == "@draught" && look != BadgeLook.Secret) {
        val line = if (got) Color(a.section.bottom)
        else if (dark) Color(0xFF45444E) else Color(0xFFC9C8D3)
        draught(k, ink, line, got)
    } else if (painter != null) {
        // Centring a 44-unit icon leaves 28 units on each side, so ox = oy = 28k.
        val ox = (100f * k - s) / 2f
        val oy = (100f * k - s) / 2f
        translate(ox, oy) {
            // Achieved icons first get an 18% black copy shifted down by 1 unit as a drop shadow,
            // and the tinted icon is drawn on top of it.
            if (got) translate(top = 1f * k) { with(painter) { draw(Size(s, s), alpha = 0.18f, colorFilter = ColorFilter.tint(Color.Black)) } }
            with(painter) { draw(Size(s, s), colorFilter = ColorFilter.tint(ink)) }
        }
    }
}

/**
 * Контурный бейдж: приглушённый контур внутреннего гексагона и иконка цветом [ink].
 */
fun DrawScope.drawOutlineBadge(a: Achievement, look: BadgeLook, ink: Color, painter: VectorPainter?) {
    val k = size.minDimension / 100f
    // The stroke never goes below 1 pixel, so small badges keep a visible outline. Its alpha is
    // 45% of ink's own alpha.
    val stroke = max(1.2f * k, 1f)
    drawPath(hexagon(35f, k), ink.copy(alpha = ink.alpha * 0.45f), style = Stroke(stroke, join = StrokeJoin.Round))
    val s = 44f * k
    if (a.icon == "@draught" && look != BadgeLook.Secret) {
        // не белый цвет приглушается
        val dark = ink != Color.White
        draught(k, if (dark) ink.copy(alpha = 0.3f) else ink, Color(a.section.bottom), got = true)
    } else if (painter != null) {
        val ox = (100f * k - s) / 2f
        val oy = (100f * k - s) / 2f
        translate(ox, oy) { with(painter) { draw(Size(s, s), colorFilter = ColorFilter.tint(ink)) } }
    }
}

private fun DrawScope.draught(k: Float, tint: Color, line: Color, got: Boolean) {
    // The shape uses its own 0..100 grid at half scale, offset by 25 units, so it fills the centre
    // 25..75 of the badge. For example, pt(50, 22) maps to (50k, 36k).
    val s = 0.5f * k
    val x = k * 25f; val y = k * 25f
    fun pt(px: Float, py: Float) = Offset(x + px * s, y + py * s)
    // The lower oval sits 8 units below the upper one at 70% of its opacity, and it is drawn first
    // so the upper oval covers it.
    drawOval(tint.copy(alpha = tint.alpha * 0.7f), topLeft = pt(12f, 57f), size = Size(76f * s, 34f * s))
    drawOval(tint, topLeft = pt(12f, 49f), size = Size(76f * s, 34f * s))
    // Seven points: a base from (29, 66) to (71, 66) and three peaks, with the middle one highest
    // at y = 22.
    val crown = Path().apply {
        moveTo(pt(29f, 66f).x, pt(29f, 66f).y); lineTo(pt(24f, 30f).x, pt(24f, 30f).y)
        lineTo(pt(39f, 44f).x, pt(39f, 44f).y); lineTo(pt(50f, 22f).x, pt(50f, 22f).y)
        lineTo(pt(61f, 44f).x, pt(61f, 44f).y); lineTo(pt(76f, 30f).x, pt(76f, 30f).y)
        lineTo(pt(71f, 66f).x, pt(71f, 66f).y); close()
    }
    drawPath(crown, if (got) BadgeArt.CROWN else tint)
    drawPath(crown, line, style = Stroke(4.5f * s, join = StrokeJoin.Round))
}

/** Веер из первых трёх достигнутых гексагонов со смещением и наклоном. */
@Composable
fun BadgeFan(list: List<Achievement>, size: Dp, modifier: Modifier = Modifier) {
    // At most three badges are shown, each drawn with BadgeLook.Got.
    val show = list.take(3)
    val step = size * 0.62f
    // Width is one badge plus one step per extra badge. Three 40dp badges need 40 + 2 × 24.8 =
    // 89.6dp, and coerceAtLeast keeps an empty list at a single 40dp box.
    Box(modifier.width(size + step * (show.size - 1).coerceAtLeast(0)).height(size)) {
        show.forEachIndexed { i, a ->
            val tilt = when (show.size) {
                2 -> if (i == 0) -8f else 8f
                3 -> listOf(-8f, 0f, 8f)[i]
                else -> 0f
            }
            AchievementBadge(
                a, BadgeLook.Got, size,
                Modifier
                    .offset(x = step * i)
                    .rotate(tilt),
                tier = false,
            )
        }
    }
}

/** Ряд гексагонов с перехлёстом [overlap]. */
@Composable
fun BadgeRow(list: List<Achievement>, size: Dp, modifier: Modifier = Modifier, overlap: Float = 0.3f) {
    // With the default overlap of 0.3, each badge starts 70% of a size after the previous one, so
    // four 40dp badges need 40 + 3 × 28 = 124dp.
    val step = size * (1f - overlap)
    Box(modifier.width(size + step * (list.size - 1).coerceAtLeast(0)).height(size)) {
        // Unlike BadgeFan, shadows are off here, and each later badge covers the overlapping part
        // of the one before it.
        list.forEachIndexed { i, a ->
            AchievementBadge(
                a, BadgeLook.Got, size, Modifier.offset(x = step * i),
                tier = false, shadow = false,
            )
        }
    }
}
