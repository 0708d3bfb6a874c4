package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.games.tables.TableCards

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Illustrated cards for the table games, themed per table via [DeckArt],
 * plus felt desk lighting via [Felt].
 *
 * Every card is authored in a 100×140 virtual canvas and scaled to the
 * requested size. The four face kinds (main / side / back / play) share
 * one card body and the same diagonal gloss.
 */

// ── Card frame ──────────────────────────────────────────────────────────

/** Card id with its ASCII hyphens shown as true minus signs. */
fun sideWords(card: String): String = card.replace('-', '\u2212')

/**
 * The playing-card silhouette rendered at [width] wide
 * (height = 1.4 × width), optionally dimmed or lifted.
 */
@Composable
fun TableCard(
    face: CardFace,
    width: Dp,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    lifted: Boolean = false,
) {
    val measurer = rememberTextMeasurer()
    // 9/100 of the width matches CARD's 9-unit corner radius in the 100-wide canvas, so the shadow
    // follows the drawn silhouette.
    val shape = RoundedCornerShape(width * (9f / 100f))
    // A lifted card casts a shadow more than twice as deep, 0.16 against 0.07 of the width.
    val elevation = if (lifted) width * 0.16f else width * 0.07f
    Box(
        modifier = modifier
            .size(width, width * (140f / 100f))
            .shadow(elevation, shape, clip = false),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.size(width, width * (140f / 100f))) {
            drawCard(face, measurer)
            if (dim) {
                // Drawn outside the virtual transform, so the radius is in real pixels (9% of the
                // width) and the overlay spans the full canvas rather than the 1-unit CARD inset.
                drawRoundRect(
                    color = Color.Black.copy(alpha = 0.5f),
                    cornerRadius = CornerRadius(size.width * 0.09f),
                )
            }
        }
    }
}

// ── Canvas drawing ──────────────────────────────────────────────────────

private val CARD = RoundRect(1f, 1f, 99f, 139f, CornerRadius(9f))

/** Scale the 100×140 virtual canvas to the actual draw size. */
fun DrawScope.drawCard(face: CardFace, measurer: TextMeasurer) {
    // The scale comes from the width only, so the draw area must be 1.4× as tall as it is wide.
    // For example, 210 px wide gives s = 2.1 and needs 294 px of height.
    val s = size.width / 100f
    withTransform({ scale(s, s, Offset.Zero) }) {
        when (face) {
            is CardFace.Main -> drawMain(face.v, measurer, s)
            is CardFace.Side -> drawSide(face, measurer, s)
            is CardFace.Back -> drawBack(face.deck)
            is CardFace.Play -> drawPlay(face, measurer, s)
        }
    }
}

/** Face fill + border shared by every card kind. */
private fun DrawScope.cardBody(d: DeckArt) {
    drawPath(
        Path().apply { addRoundRect(CARD) },
        brush = Brush.linearGradient(
            listOf(d.face, d.face2),
            start = Offset(0f, 0f),
            end = Offset(100f, 140f),
        ),
    )
    // The stroke is centred on CARD's edge, and the 1-unit inset keeps even the 1.6-wide gold
    // stroke inside the canvas.
    drawPath(
        Path().apply { addRoundRect(CARD) },
        color = d.edge,
        style = Stroke(width = if (d.gold != null) 1.6f else 1f),
    )
    if (d.gold != null) {
        drawRoundRect(
            color = d.edge.copy(alpha = 0.7f),
            topLeft = Offset(5f, 5f),
            size = Size(90f, 130f),
            cornerRadius = CornerRadius(6f),
            style = Stroke(width = 0.9f),
        )
    }
}

/** Diagonal specular band (classic: brighter). */
private fun DrawScope.gloss(
    gold: Boolean,
    a: Float = 0.18f,
    b: Float = 0.34f,
    c: Float = 0.46f,
    peak: Float = if (gold) 0.22f else 0.55f,
) {
    // a, b and c are fractions along the (0,0)→(100,140) diagonal where the band is clear, at peak
    // alpha, and clear again.
    drawPath(
        Path().apply { addRoundRect(CARD) },
        brush = Brush.linearGradient(
            a to Color.White.copy(alpha = 0f),
            b to Color.White.copy(alpha = peak),
            c to Color.White.copy(alpha = 0f),
            start = Offset(0f, 0f),
            end = Offset(100f, 140f),
        ),
    )
}

/**
 * Draw a glyph centred at ([cx], [baseline]) in virtual units at
 * fontSize [px] — measured crisply in real pixels, then positioned +
 * scaled back so nothing clips.
 */
private fun DrawScope.word(
    measurer: TextMeasurer,
    t: String,
    cx: Float,
    baseline: Float,
    px: Float,
    color: Color,
    s: Float,
    spacing: Float = 0f,
) {
    // Converts virtual units to sp so the text renders at exactly px × s real pixels whatever the
    // user's font scale. For example, px 20, s 2.4, density 3 and fontScale 1 give 48 px, which is
    // 16 sp. Letter spacing becomes em of that same size, so it scales with it.
    val sp = (px * s / fontScale / density).sp
    val style = TextStyle(
        color = color,
        fontSize = sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = if (spacing != 0f) (spacing / px).em else TextUnit.Unspecified,
    )
    val r = measurer.measure(t, style)
    // The caller is already inside drawCard's scale(s). Undoing it lets text measured in real
    // pixels be placed at real-pixel offsets, with the centre and baseline multiplied by s.
    withTransform({ scale(1f / s, 1f / s, Offset.Zero) }) {
        drawText(
            r,
            topLeft = Offset(
                cx * s - r.size.width / 2f,
                baseline * s - r.firstBaseline,
            ),
        )
    }
}

/** Draw content upright, then stamp it again rotated 180° about the
 *  centre — the mirrored corner index every playing card carries. */
private fun DrawScope.corners(draw: DrawScope.() -> Unit) {
    draw()
    // Rotating about (50, 70), the canvas centre, moves a top-left corner label to the
    // bottom-right, upside down.
    withTransform({ rotate(180f, Offset(50f, 70f)) }) { draw() }
}

private fun DrawScope.drawMain(v: Int, measurer: TextMeasurer, s: Float) {
    val d = DeckArt.classic
    cardBody(d)
    val ink = d.ink
    // Two-digit values get a smaller font and negative spacing to fit both the corner and the
    // centre.
    val ten = v >= 10
    corners {
        word(measurer, v.toString(), 14f, 25f, if (ten) 17f else 20f, ink, s, if (ten) -1.4f else 0f)
    }
    // Quiet concentric field rings, then the big value numeral.
    drawCircle(
        color = ink.copy(alpha = 0.14f),
        radius = 31f,
        center = Offset(50f, 70f),
        style = Stroke(width = 2f),
    )
    drawCircle(
        color = ink.copy(alpha = 0.07f),
        radius = 36f,
        center = Offset(50f, 70f),
        style = Stroke(width = 1f),
    )
    val fs = if (ten) 58f else 66f
    // The baseline sits 0.36 × the font size below the centre: 93.76 for size 66, 90.88 for size
    // 58.
    word(measurer, v.toString(), 50f, 70f + fs * 0.36f, fs, ink, s, if (ten) -4f else 0f)
    gloss(false)
}

private fun DrawScope.drawSide(f: CardFace.Side, measurer: TextMeasurer, s: Float) {
    val d = f.deck
    cardBody(d)
    // The first char is the kind and the last the value, so an empty id throws here.
    val kind = f.card[0]
    val n = f.card.last()
    // For a ± card the shown sign comes from f.sign. When that is null, shownSign is null, so the
    // pill gets the split wash and the label falls back to the corner text.
    val shownSign = when (kind) {
        '-' -> '-'
        '±' -> f.sign
        else -> '+'
    }
    val corner = sideWords(f.card)
    // Gold decks take the first tone of each SideInk pair and other decks the second. A ± card
    // uses the deck's gold when it has one.
    val cornerInk = when (kind) {
        '-' -> if (d.gold != null) SideInk.minus.first else SideInk.minus.second
        '±' -> d.gold ?: SideInk.both
        else -> if (d.gold != null) SideInk.plus.first else SideInk.plus.second
    }
    corners {
        // Corner label: the card id with a true minus sign.
        word(measurer, corner, 15f, 24f, 16f, cornerInk, s)
    }
    // Central pill. Its wash is deck-independent: +/− use a fixed
    // vertical ramp, ± a split diagonal gradient.
    val med = RoundRect(13f, 44f, 87f, 96f, CornerRadius(26f))
    val brush = if (shownSign == '+') {
        Brush.verticalGradient(listOf(SideInk.plus.first, SideInk.plus.second), 44f, 96f)
    } else if (shownSign == '-') {
        Brush.verticalGradient(listOf(SideInk.minus.first, SideInk.minus.second), 44f, 96f)
    } else {
        // The 0.495/0.505 stops make a near-hard diagonal edge between the plus and minus ramps.
        Brush.linearGradient(
            0f to SideInk.plus.first,
            0.495f to SideInk.plus.second,
            0.505f to SideInk.minus.first,
            1f to SideInk.minus.second,
            start = Offset(13f, 44f),
            end = Offset(87f, 96f),
        )
    }
    drawPath(Path().apply { addRoundRect(med) }, brush)
    drawPath(
        Path().apply { addRoundRect(med) },
        d.gold ?: Color.Black.copy(alpha = 0.1f),
        style = Stroke(width = if (d.gold != null) 1.6f else 1f),
    )
    // Specular highlight over the pill's upper third.
    drawRoundRect(
        color = Color.White.copy(alpha = 0.18f),
        topLeft = Offset(17f, 47f),
        size = Size(66f, 20f),
        cornerRadius = CornerRadius(10f),
    )
    // Pill label: for a ± card the shown sign with the value (e.g. "−1"
    // / "+2"), otherwise the corner label.
    val words = if (kind == '±' && shownSign != null)
        (if (shownSign == '-') "−$n" else "+$n") else corner
    // The pill label stays plain white in every deck.
    word(measurer, words, 50f, 81f, 32f, Color.White, s, -0.5f)
    gloss(d.gold != null)
}

/** Card back: a rayed field with a double border when the deck has gold,
 *  else a cross-hatched field; both carry the house emblem. */
private fun DrawScope.drawBack(d: DeckArt) {
    if (d.gold != null) {
        // Gold deck back: gradient field, rays from the centre, double
        // border and a ringed emblem.
        drawPath(
            Path().apply { addRoundRect(CARD) },
            Brush.linearGradient(
                listOf(d.back, d.back2),
                start = Offset.Zero,
                end = Offset(100f, 140f),
            ),
        )
        drawPath(
            Path().apply { addRoundRect(CARD) },
            d.rim,
            style = Stroke(width = 1.6f),
        )
        // Rays clipped to the inner field.
        clipPath(Path().apply { addRoundRect(RoundRect(8f, 8f, 92f, 132f, CornerRadius(5f))) }) {
            var k = 0
            while (k < 36) {
                // Draws 36 rays 10° apart. Each ray is 80 units long, which passes the inner
                // field's farthest corner (about 75 units away, 42 across by 62 down), so the clip
                // trims every ray to the field.
                val a = k * PI / 18.0
                drawLine(
                    color = d.rim.copy(alpha = 0.22f),
                    start = Offset(50f, 70f),
                    end = Offset(50f + 80f * cos(a).toFloat(), 70f + 80f * sin(a).toFloat()),
                    strokeWidth = 0.8f,
                )
                k++
            }
        }
        drawRoundRect(
            d.rim,
            topLeft = Offset(8f, 8f),
            size = Size(84f, 124f),
            cornerRadius = CornerRadius(5f),
            style = Stroke(width = 1.1f),
        )
        drawRoundRect(
            d.rim.copy(alpha = 0.5f),
            topLeft = Offset(13f, 13f),
            size = Size(74f, 114f),
            cornerRadius = CornerRadius(3f),
            style = Stroke(width = 0.7f),
        )
        // The filled disc goes down after the rays so none show behind the emblem.
        drawCircle(d.back2, radius = 21f, center = Offset(50f, 70f))
        drawCircle(
            d.rim,
            radius = 21f,
            center = Offset(50f, 70f),
            style = Stroke(width = 1.3f),
        )
        drawCircle(
            d.rim.copy(alpha = 0.5f),
            radius = 16.5f,
            center = Offset(50f, 70f),
            style = Stroke(width = 0.7f),
        )
        // At scale 0.28 the emblem's x-midline 50 lands at 36 + 14 = 50, the card's centre column.
        house(d.emblem, 36f, 56f, 0.28f)
    } else {
        // Plain deck back: rim-coloured card, gradient inner field with
        // diagonal cross-hatching, ringed emblem.
        drawPath(Path().apply { addRoundRect(CARD) }, d.rim)
        drawPath(
            Path().apply { addRoundRect(CARD) },
            Color.Black.copy(alpha = 0.1f),
            style = Stroke(width = 1f),
        )
        val inner = RoundRect(7f, 7f, 93f, 133f, CornerRadius(5f))
        // The topLeft expression resolves to (inner.left, inner.top), i.e. (7, 7).
        drawRoundRect(
            Brush.linearGradient(
                listOf(d.back, d.back2),
                start = Offset(7f, 7f),
                end = Offset(93f, 133f),
            ),
            inner.left.let { inner.top }.let { Offset(inner.left, it) },
            Size(inner.right - inner.left, inner.bottom - inner.top),
            cornerRadius = CornerRadius(5f),
        )
        clipPath(Path().apply { addRoundRect(inner) }) {
            // Draws slope-±1 diagonals 140 units tall. Starting at −140 and stepping 12.7 up to
            // 240 (30 passes) covers every line that crosses the 7..93 inner field, and the clip
            // trims the overshoot.
            var k = -140f
            while (k < 240f) {
                drawLine(
                    d.backLine,
                    Offset(k, 0f),
                    Offset(k + 140f, 140f),
                    strokeWidth = 1.3f,
                )
                drawLine(
                    d.backLine,
                    Offset(k + 140f, 0f),
                    Offset(k, 140f),
                    strokeWidth = 1.3f,
                )
                k += 12.7f
            }
        }
        drawRoundRect(
            d.backLine,
            topLeft = Offset(11f, 11f),
            size = Size(78f, 118f),
            cornerRadius = CornerRadius(3f),
            style = Stroke(width = 1.2f),
        )
        // A disc in the field colour hides the hatching behind the emblem.
        drawCircle(d.back, radius = 19f, center = Offset(50f, 70f))
        drawCircle(
            d.emblem.copy(alpha = 0.85f),
            radius = 19f,
            center = Offset(50f, 70f),
            style = Stroke(width = 1.6f),
        )
        // At scale 0.26 the emblem's x-midline 50 lands at 37 + 13 = 50.
        house(d.emblem, 37f, 57f, 0.26f)
    }
    // The back uses its own gloss band and a fixed 0.26 peak whether or not the deck has gold.
    gloss(false, 0.15f, 0.32f, 0.44f, 0.26f)
}

/** The house emblem, offset by ([x],[y]) and scaled by [k]. */
fun DrawScope.house(color: Color, x: Float, y: Float, k: Float) {
    // Translates then scales, so (x, y) is where the 100-unit box's origin lands and the emblem
    // spans 100 × k units.
    withTransform({ translate(x, y) }) {
        withTransform({ scale(k, k, Offset.Zero) }) {
            drawPath(
                Path().apply {
                    moveTo(50f, 22f); lineTo(74f, 40f); lineTo(74f, 58f)
                    lineTo(26f, 58f); lineTo(26f, 40f); close()
                },
                color,
            )
            // The bars' alpha is a fraction of the caller's color.alpha, so a translucent emblem
            // stays proportionally translucent.
            drawRoundRect(color.copy(alpha = color.alpha * 0.8f), topLeft = Offset(26f, 62f), size = Size(48f, 4f), cornerRadius = CornerRadius(1f))
            drawRoundRect(color.copy(alpha = color.alpha * 0.6f), topLeft = Offset(28f, 70f), size = Size(44f, 3.4f), cornerRadius = CornerRadius(1f))
            drawRoundRect(color.copy(alpha = color.alpha * 0.4f), topLeft = Offset(34f, 77f), size = Size(32f, 2.6f), cornerRadius = CornerRadius(1f))
            drawRoundRect(color.copy(alpha = color.alpha * 0.26f), topLeft = Offset(41f, 83f), size = Size(18f, 2.2f), cornerRadius = CornerRadius(1f))
        }
    }
}

// ── Playing-card flats ──────────────────────────────────────────────────

/** Suit path in a 100×100 box. */
private fun suitPath(suit: Char): Path = Path().apply {
    when (suit) {
        'D' -> {
            moveTo(50f, 6f); cubicTo(61f, 26f, 73f, 38f, 90f, 50f)
            cubicTo(73f, 62f, 61f, 74f, 50f, 94f)
            cubicTo(39f, 74f, 27f, 62f, 10f, 50f)
            cubicTo(27f, 38f, 39f, 26f, 50f, 6f); close()
        }
        'H' -> {
            moveTo(50f, 90f)
            cubicTo(22f, 70f, 7f, 53f, 9f, 34f)
            cubicTo(11f, 17f, 31f, 9f, 50f, 28f)
            cubicTo(69f, 9f, 89f, 17f, 91f, 34f)
            cubicTo(93f, 53f, 78f, 70f, 50f, 90f); close()
        }
        'S' -> {
            moveTo(50f, 6f); cubicTo(63f, 27f, 91f, 40f, 90f, 61f)
            cubicTo(89f, 77f, 70f, 83f, 57f, 71f)
            cubicTo(59f, 81f, 63f, 88f, 71f, 94f)
            lineTo(29f, 94f)
            cubicTo(37f, 88f, 41f, 81f, 43f, 71f)
            cubicTo(30f, 83f, 11f, 77f, 10f, 61f)
            cubicTo(9f, 40f, 37f, 27f, 50f, 6f); close()
        }
        else -> { // C
            addOval(Rect(32f, 12f, 68f, 48f))
            addOval(Rect(11f, 40f, 47f, 76f))
            addOval(Rect(53f, 40f, 89f, 76f))
            moveTo(44f, 52f); lineTo(56f, 52f)
            cubicTo(56f, 72f, 60f, 84f, 71f, 94f)
            lineTo(29f, 94f)
            cubicTo(40f, 84f, 44f, 72f, 44f, 52f); close()
        }
    }
}

/** Draw a suit pip (100×100 box) centred at ([x],[y]) with world size
 *  [size], optionally rotated 180°. */
private fun DrawScope.pip(
    suit: Char,
    x: Float,
    y: Float,
    size: Float,
    ink: Brush,
    flip: Boolean = false,
) {
    // Places the 100-unit box with its centre at (x, y). Flipping rotates about that box's centre,
    // so the pip stays in place.
    val left = x - size / 2
    val top = y - size / 2
    withTransform({ translate(left, top) }) {
        withTransform({ scale(size / 100f, size / 100f, Offset.Zero) }) {
            if (flip) withTransform({ rotate(180f, Offset(50f, 50f)) }) { drawPath(suitPath(suit), ink) }
            else drawPath(suitPath(suit), ink)
        }
    }
}

/** Court emblem (crown / diadem / sword) inside a 100×100 box. */
private fun emblem(rank: Char): Path = Path().apply {
    when (rank) {
        'K' -> { // crown
            moveTo(22f, 66f); lineTo(15f, 33f); lineTo(33f, 49f); lineTo(50f, 24f)
            lineTo(67f, 49f); lineTo(85f, 33f); lineTo(78f, 66f); close()
            addRoundRect(RoundRect(22f, 69f, 78f, 78f, CornerRadius(3f)))
            addOval(Rect(10f, 26f, 20f, 36f)); addOval(Rect(44.5f, 15.5f, 55.5f, 26.5f)); addOval(Rect(80f, 26f, 90f, 36f))
        }
        'Q' -> { // diadem
            moveTo(12f, 72f); cubicTo(18f, 56f, 33f, 47f, 50f, 45f); cubicTo(67f, 47f, 82f, 56f, 88f, 72f); close()
            addOval(Rect(17f, 52f, 27f, 62f)); addOval(Rect(31f, 44f, 41f, 54f))
            addOval(Rect(59f, 44f, 69f, 54f)); addOval(Rect(73f, 52f, 83f, 62f))
            moveTo(50f, 12f); lineTo(61f, 29f); lineTo(50f, 46f); lineTo(39f, 29f); close()
            addRoundRect(RoundRect(14f, 75f, 86f, 83f, CornerRadius(4f)))
        }
        else -> { // J sword
            moveTo(50f, 4f); lineTo(57f, 15f); lineTo(56f, 60f); lineTo(44f, 60f); lineTo(43f, 15f); close()
            addRoundRect(RoundRect(28f, 60f, 72f, 68f, CornerRadius(4f)))
            addRoundRect(RoundRect(45f, 68f, 55f, 83f, CornerRadius(2f)))
            addOval(Rect(43.5f, 82.5f, 56.5f, 95.5f))
        }
    }
}

/** Pip positions per count, in the 100×140 virtual canvas. */
private val PIPS: Map<Int, List<Pair<Float, Float>>> = mapOf(
    2 to listOf(50f to 33f, 50f to 107f),
    3 to listOf(50f to 33f, 50f to 70f, 50f to 107f),
    4 to listOf(37f to 33f, 63f to 33f, 37f to 107f, 63f to 107f),
    5 to listOf(37f to 33f, 63f to 33f, 50f to 70f, 37f to 107f, 63f to 107f),
    6 to listOf(37f to 33f, 63f to 33f, 37f to 70f, 63f to 70f, 37f to 107f, 63f to 107f),
    7 to listOf(37f to 33f, 63f to 33f, 50f to 51f, 37f to 70f, 63f to 70f, 37f to 107f, 63f to 107f),
    8 to listOf(37f to 33f, 63f to 33f, 50f to 51f, 37f to 70f, 63f to 70f, 50f to 89f, 37f to 107f, 63f to 107f),
    9 to listOf(37f to 31f, 63f to 31f, 37f to 56f, 63f to 56f, 50f to 70f, 37f to 84f, 63f to 84f, 37f to 109f, 63f to 109f),
    10 to listOf(37f to 31f, 63f to 31f, 50f to 44f, 37f to 57f, 63f to 57f, 37f to 83f, 63f to 83f, 50f to 96f, 37f to 109f, 63f to 109f),
)

private fun DrawScope.drawPlay(f: CardFace.Play, measurer: TextMeasurer, s: Float) {
    val d = f.deck
    cardBody(d)
    val card = f.card
    // The card id is a rank char then a suit char, so it needs at least two characters.
    val suit = card[1]
    val red = suit == 'H' || suit == 'D'
    val inkColor = if (red) d.red else d.ink
    // Black suits on gold decks get a three-stop gold ramp. Because word takes a single Color, the
    // corner rank uses the middle stop instead.
    val ink = if (!red && d.gold != null) {
        Brush.verticalGradient(0f to Color(0xFFF6DE97), 0.55f to Color(0xFFE2B654), 1f to Color(0xFFB9872E))
    } else SolidColor(inkColor)
    val rank = TableCards.rankText(card)
    val ten = rank == "10"
    corners {
        word(measurer, rank, if (ten) 13.6f else 13f, 27f, if (ten) 20f else 25f, if (!red && d.gold != null) Color(0xFFE2B654) else inkColor, s, if (ten) -2.2f else 0f)
        pip(suit, 13f, 38f, 13f, ink)
    }
    when (card[0]) {
        'A' -> {
            // Gold decks ring the Ace with two concentric circles.
            d.gold?.let { gold ->
                drawCircle(
                    gold.copy(alpha = 0.45f), 31f, Offset(50f, 70f),
                    style = Stroke(width = 1.2f),
                )
                drawCircle(
                    gold.copy(alpha = 0.22f), 27f, Offset(50f, 70f),
                    style = Stroke(width = 0.8f),
                )
            }
            pip(suit, 50f, 70f, 46f, ink)
        }
        'J', 'K', 'Q' -> listOf(false, true).forEach { flip ->
            withTransform({ rotate(if (flip) 180f else 0f, Offset(50f, 70f)) }) {
                // Framed court plate, drawn once (upright pass only).
                if (!flip) {
                // The plate is symmetric about (50, 70), so drawing it in the flipped pass as well
                // would only double its alpha. The emblem and pip below are drawn in both passes.
                val tint = if (red) d.red else (d.gold ?: d.ink)
                drawRoundRect(
                    tint.copy(alpha = if (d.gold != null) 0.12f else 0.1f),
                    topLeft = Offset(22f, 20f), size = Size(56f, 100f),
                    cornerRadius = CornerRadius(7f),
                )
                drawRoundRect(
                    tint.copy(alpha = 0.45f),
                    topLeft = Offset(22f, 20f), size = Size(56f, 100f),
                    cornerRadius = CornerRadius(7f), style = Stroke(width = 1.2f),
                )
                // Rule across the middle of the plate.
                drawLine(tint.copy(alpha = 0.35f), Offset(24f, 70f), Offset(76f, 70f), strokeWidth = 1f)
                }
                // The 100-unit emblem box becomes 42 wide at x 29..71, centred on x 50, and the
                // flipped pass mirrors it into the lower half.
                withTransform({ translate(29f, 25f) }) {
                    withTransform({ scale(0.42f, 0.42f, Offset.Zero) }) { drawPath(emblem(card[0]), ink) }
                }
                pip(suit, 50f, 58f, 12f, ink)
            }
        }
        else -> {
            // Rank char 'T' stands for ten. Any other char that is not a digit makes digitToInt
            // throw.
            val n = if (card[0] == 'T') 10 else card[0].digitToInt()
            // Pips below the centre line are drawn upside down. The 72 threshold keeps the middle
            // row at y 70 upright. Counts outside 2..10 have no entry and draw nothing.
            PIPS[n]?.forEach { (px, py) -> pip(suit, px, py, 17f, ink, flip = py > 72f) }
        }
    }
    gloss(d.gold != null)
}

// ── Desk scaffolding ────────────────────────────────────────────────────

/**
 * Felt mat lighting: one radial gradient through the felt's four tones,
 * centred at ([cx], [cy]) as fractions of [rect]. [rx] is the horizontal
 * radius as a fraction of the rect's width, [ry] the vertical one as a
 * fraction of its height; [stops] place the four tones.
 */
fun DrawScope.feltLight(
    felt: Felt,
    rect: Rect,
    cx: Float = 0.5f,
    cy: Float = 0.44f,
    rx: Float = 0.72f,
    ry: Float = 0.58f,
    stops: FloatArray = floatArrayOf(0f, 0.36f, 0.72f, 1f),
) {
    val c = Offset(
        rect.left + (rect.right - rect.left) * cx,
        rect.top + (rect.bottom - rect.top) * cy,
    )
    val r = (rect.right - rect.left) * rx
    // Ratio of the vertical to the horizontal radius, used to squash the circular gradient of
    // radius r into an oval. A zero-width or zero-height rect, or a zero rx, makes r or sy zero
    // and the division degenerate.
    val sy = (rect.bottom - rect.top) * ry / r
    // Stretch vertically about the centre so the circular gradient
    // becomes an oval; the rect is unstretched to still cover the area.
    withTransform({ scale(1f, sy, c) }) {
        // The rect is pre-stretched by 1/sy about c so that after the scale it maps back onto
        // rect. For a 400×300 rect with the defaults, c = (200, 132), r = 288 and sy ≈ 0.604, so
        // the drawn top ≈ −86.5 with height ≈ 497 lands on 0..300. Only the first four entries of
        // stops are read, so the array needs at least four.
        drawRect(
            Brush.radialGradient(
                stops[0] to felt.a,
                stops[1] to felt.b,
                stops[2] to felt.c,
                stops[3] to felt.d,
                center = c,
                radius = r,
            ),
            topLeft = Offset(rect.left, c.y - (c.y - rect.top) / sy),
            size = Size(rect.right - rect.left, (rect.bottom - rect.top) / sy),
        )
    }
}

/**
 * One accent light pooled on the mat, positioned in fractions of [rect].
 * [rx] is the horizontal radius as a fraction of the rect's width, [ry]
 * the vertical one as a fraction of its height, [end] the gradient stop
 * where the fade completes.
 */
fun DrawScope.glow(
    color: Color,
    rect: Rect,
    cx: Float,
    cy: Float,
    rx: Float,
    ry: Float,
    end: Float = 0.7f,
) {
    val c = Offset(
        rect.left + (rect.right - rect.left) * cx,
        rect.top + (rect.bottom - rect.top) * cy,
    )
    val r = (rect.right - rect.left) * rx
    val sy = (rect.bottom - rect.top) * ry / r
    // Same oval stretch as feltLight: the drawn rect is pre-expanded by 1/sy so it still covers
    // rect once scaled.
    withTransform({ scale(1f, sy, c) }) {
        drawRect(
            Brush.radialGradient(
                0f to color,
                end to color.copy(alpha = 0f),
                center = c, radius = r,
            ),
            topLeft = Offset(rect.left, c.y - (c.y - rect.top) / sy),
            size = Size(rect.right - rect.left, (rect.bottom - rect.top) / sy),
        )
    }
}

/** A dashed rounded outline drawn behind the content. [color] the tone,
 *  [fill] an optional interior wash. Dashes 4 dp on, 3 dp off. */
fun Modifier.dashed(
    color: Color,
    radius: Dp,
    width: Dp = 2.dp,
    fill: Color = Color.Transparent,
): Modifier = drawBehind {
    val r = CornerRadius(radius.toPx())
    // A transparent fill skips the extra draw.
    if (fill != Color.Transparent) drawRoundRect(fill, cornerRadius = r)
    // Dash lengths are converted to pixels at draw time so they follow density. The stroke is
    // centred on the bounds' edge, so half of its width lies outside them.
    drawRoundRect(
        color,
        cornerRadius = r,
        style = Stroke(
            width = width.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
            ),
        ),
    )
}

/** Fully-rounded pill clip of height [h]. */
fun pill(h: Dp): RoundedCornerShape = RoundedCornerShape(h / 2)

/** The card-corner clip (matches [TableCard]'s silhouette). */
fun Modifier.cardClip(w: Dp): Modifier = this.clip(RoundedCornerShape(w * (9f / 100f)))
