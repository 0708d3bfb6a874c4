package com.zenmerex.app.ui.games

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Chess and draughts pieces, drawn in code.
 *
 * Each piece is a list of paths on a 100×100 grid, scaled to the requested
 * size when drawn. Every path has a role that decides how it is painted.
 */
object GamePieces {

    /** Ink, and the gold a crown wears. */
    private val INK  = Color(0xFF2B2540)
    private val GOLD = Color(0xFFF2B33D)

    /** Fill + its edge + the inlay cut into it. */
    private class Tone(
        val fill: Color,
        val stroke: Color,
        val inlay: Color,
        /** Fill of the band around the rim — the side wall that turns a **disc** into a cylinder. */
        val rim: Color,
        /** Fill of a small recess, such as the knight's eye. */
        val pit: Color,
    )

    /**
     * The pit uses ink on white and white on dark stone, so the knight's eye contrasts with the
     * fill either way.
     */
    private val WHITE = Tone(
        fill = Color.White,
        stroke = INK,
        inlay = INK,
        rim = Color(0xFFD8D2EA),
        pit = INK,
    )

    /** Dark stone with a pale inlay. */
    private val BLACK = Tone(
        fill = Color(0xFF3D3556),
        stroke = Color(0xFF1A1528),
        inlay = Color.White.copy(alpha = 0.62f),
        rim = Color(0xFF221D33),
        pit = Color.White,
    )

    private class Part(val role: Role, val path: Path)
    /**
     * Role alone picks the paint: BODY and RIM are filled and edged, INLAY is stroked, PIT is
     * filled, and CROWN is gold.
     */
    private enum class Role { BODY, INLAY, PIT, RIM, CROWN }

    // ----- the shapes --------------------------------------------------------

    private fun svg(d: String): Path = PathParser().parsePathString(d).toPath()

    /**
     * r is the corner radius. The base uses 5.5, half its height of 11, which gives fully rounded
     * ends.
     */
    private fun rect(x: Float, y: Float, w: Float, h: Float, r: Float): Path =
        Path().apply { addRoundRect(RoundRect(Rect(x, y, x + w, y + h), CornerRadius(r))) }

    private fun circle(cx: Float, cy: Float, r: Float): Path =
        Path().apply { addOval(Rect(cx - r, cy - r, cx + r, cy + r)) }

    private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float): Path =
        Path().apply { addOval(Rect(cx - rx, cy - ry, cx + rx, cy + ry)) }

    /** The base every chess piece stands on. */
    private fun base(): Part = Part(Role.BODY, rect(23f, 78f, 54f, 11f, 5.5f))

    /** The foot shared by queen and king. */
    private fun foot(): List<Part> = listOf(
        Part(Role.BODY, svg("M34 79 L37 67 L63 67 L66 79 Z")),
        Part(Role.BODY, rect(31f, 61f, 38f, 8f, 4f)),
    )

    // Shapes keyed by piece letter; 'M' and 'D' are the draughts man and king.
    private val shapes: Map<Char, List<Part>> by lazy {
        // Built once on first use, and the same Path objects are reused by every later draw.
        mapOf(
            // A round head on an unbroken shoulder.
            'P' to listOf(
                base(),
                Part(Role.BODY, svg("M39 79 C39 67 43 60 45 55 L55 55 C57 60 61 67 61 79 Z")),
                Part(Role.BODY, rect(37f, 49f, 26f, 8f, 4f)),
                Part(Role.BODY, circle(50f, 35f, 13f)),
            ),
            // A tower with battlements.
            'R' to listOf(
                base(),
                Part(Role.BODY, svg("M34 79 L37 51 L63 51 L66 79 Z")),
                Part(Role.BODY, rect(31f, 45f, 38f, 8f, 3f)),
                Part(Role.BODY, svg("M31 20 h8.5 v7 h7 v-7 h7 v7 h7 v-7 h8.5 v25 h-38 z")),
                Part(Role.INLAY, svg("M40 60 H60")),
            ),
            // A mitre with a slit and a ball on top.
            'B' to listOf(
                base(),
                Part(Role.BODY, svg("M38 79 C39 71 43 67 44 63 L56 63 C57 67 61 71 62 79 Z")),
                Part(Role.BODY, rect(35f, 57f, 30f, 8f, 4f)),
                Part(Role.BODY, svg("M50 20 C38 30 33 42 38 51 C41 56 45 58 50 58 C55 58 59 56 62 51 C67 42 62 30 50 20 Z")),
                Part(Role.BODY, circle(50f, 15f, 5f)),
                Part(Role.INLAY, svg("M56 31 L46 44")),
            ),
            // A horse's head with a mane line and an eye.
            'N' to listOf(
                base(),
                Part(Role.BODY, svg("M31 79 C31 68 37 61 44 56 C38 56 32 58 27 61 C22 59 19 54 21 50 C27 41 35 31 41 25 L41 14 L50 21 C65 21 74 35 73 53 C72 65 68 72 69 79 Z")),
                Part(Role.INLAY, svg("M58 27 C65 34 67 46 64 60")),
                Part(Role.PIT, circle(42f, 35f, 3.4f)),
            ),
            // A crown of spikes, each carrying a ball.
            'Q' to (listOf(base()) + foot() + listOf(
                Part(Role.BODY, svg("M34 63 L22 37 L32 50 L36 29 L44 47 L50 24 L56 47 L64 29 L68 50 L78 37 L66 63 Z")),
            ) + listOf(
                22f to 35f, 36f to 27f, 50f to 21f, 64f to 27f, 78f to 35f,
            ).map { (x, y) -> Part(Role.BODY, circle(x, y, 4.6f)) }),
            // A rounded crown topped by a cross.
            'K' to (listOf(base()) + foot() + listOf(
                Part(Role.BODY, svg("M34 63 C23 53 25 37 38 37 C44 37 48 41 50 45 C52 41 56 37 62 37 C75 37 77 53 66 63 Z")),
                Part(Role.BODY, svg("M47 10 h6 v7 h7 v6 h-7 v13 h-6 v-13 h-7 v-6 h7 z")),
            )),
            // The draughts man: a rim seen edge-on under a body seen from above.
            'M' to listOf(
                Part(Role.RIM, ellipse(50f, 58f, 39f, 31f)),
                Part(Role.BODY, ellipse(50f, 48f, 39f, 31f)),
                Part(Role.INLAY, ellipse(50f, 48f, 25f, 19f)),
            ),
            // The draughts king: the same disc with a crown.
            'D' to listOf(
                Part(Role.RIM, ellipse(50f, 58f, 39f, 31f)),
                Part(Role.BODY, ellipse(50f, 48f, 39f, 31f)),
                Part(Role.CROWN, svg("M35 58 L31 37 L42 46 L50 32 L58 46 L69 37 L65 58 Z")),
            ),
        )
    }

    // ----- drawing -----------------------------------------------------------

    /** Shadow tints under standing pieces and under discs. */
    private val SHADOW = Color(0x29140C28)
    private val DISC_SHADOW = Color(0x2E140C28)

    /**
     * Draw one piece, filling [size]×[size] px at [topLeft], with opacity [alpha].
     */
    fun DrawScope.drawPiece(
        type: Char,
        white: Boolean,
        topLeft: Offset,
        size: Float,
        alpha: Float = 1f,
    ) {
        // An unknown type draws nothing and fails silently.
        val parts = shapes[type] ?: return
        val tone = if (white) WHITE else BLACK
        translate(topLeft.x, topLeft.y) {
            // The pivot is Offset.Zero, so the 100×100 grid maps onto size px from topLeft. For
            // example, size 48 gives a factor of 0.48, and grid x 50 lands 24 px right of topLeft.
            scale(size / 100f, size / 100f, Offset.Zero) {
                // The shadow goes down first so the piece covers it. Its tint keeps its own alpha
                // times the alpha argument, so alpha 0.5 halves it. Discs get a wide oval under
                // the rim, and standing pieces get a flat band under the base, which spans y 78 to
                // 89.
                when (type) {
                    'D', 'M' -> drawOval(DISC_SHADOW.copy(alpha = DISC_SHADOW.alpha * alpha), Offset(10f, 48f), Size(80f, 48f))
                    else -> drawOval(SHADOW.copy(alpha = SHADOW.alpha * alpha), Offset(20f, 85.5f), Size(60f, 9f))
                }
                // The width is in grid units, so it scales with the piece. At size 50 it draws 2.3
                // px wide.
                val outline = Stroke(4.6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                // Parts paint in list order, with later ones over earlier ones. The rim comes
                // before the body, so the body hides all of the rim but the lower 10-unit band
                // between the ellipses centred at 58 and 48.
                for (part in parts) {
                    when (part.role) {
                        Role.BODY -> {
                            drawPath(part.path, tone.fill, alpha)
                            drawPath(part.path, tone.stroke, alpha, style = outline)
                        }
                        Role.RIM -> {
                            drawPath(part.path, tone.rim, alpha)
                            drawPath(part.path, tone.stroke, alpha, style = outline)
                        }
                        // The inlay is stroked and never filled, because some inlays, such as the
                        // rook's "M40 60 H60", are open lines with no area.
                        Role.INLAY -> drawPath(part.path, tone.inlay, alpha, style = Stroke(3.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        Role.PIT -> drawPath(part.path, tone.pit, alpha)
                        Role.CROWN -> {
                            drawPath(part.path, GOLD, alpha)
                            // The crown is gold with an ink edge on both sides.
                            drawPath(part.path, INK, alpha, style = Stroke(3.4f, join = StrokeJoin.Round))
                        }
                    }
                }
            }
        }
    }

    /**
     * Animate a draughts man being crowned, [ms] milliseconds into the animation:
     * the crown springs up, the man's inlay fades out and a gold ring expands.
     */
    fun DrawScope.drawCrowning(white: Boolean, topLeft: Offset, size: Float, ms: Float, alpha: Float = 1f) {
        // If either shape is missing, nothing is drawn.
        val crowned = shapes['D'] ?: return
        val flat = shapes['M'] ?: return
        val tone = if (white) WHITE else BLACK
        // The result is the crown's scale factor. At 0 or below, the crown is skipped.
        val rise = MoveMotion.spring(ms, 0.55f, 600f)
        // The man's inlay fades out over the first 120 ms.
        val ring = (1f - ms / 120f).coerceIn(0f, 1f)
        // The gold ring expands and fades over 360 ms.
        val gold = (ms / 360f).coerceIn(0f, 1f)
        translate(topLeft.x, topLeft.y) {
            scale(size / 100f, size / 100f, Offset.Zero) {
                drawOval(DISC_SHADOW.copy(alpha = DISC_SHADOW.alpha * alpha), Offset(10f, 48f), Size(80f, 48f))
                val outline = Stroke(4.6f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                for (part in crowned) {
                    when (part.role) {
                        Role.BODY -> {
                            drawPath(part.path, tone.fill, alpha)
                            drawPath(part.path, tone.stroke, alpha, style = outline)
                        }
                        Role.RIM -> {
                            drawPath(part.path, tone.rim, alpha)
                            drawPath(part.path, tone.stroke, alpha, style = outline)
                        }
                        Role.CROWN -> {
                            // Scaled about the top of the disc, growing out of it.
                            if (rise > 0f) {
                                // The crown scales about (50, 45), near the top of the disc, so it
                                // grows out of the disc rather than from the corner.
                                scale(rise, rise, Offset(50f, 45f)) {
                                    drawPath(part.path, GOLD, alpha)
                                    drawPath(part.path, INK, alpha, style = Stroke(3.4f, join = StrokeJoin.Round))
                                }
                            }
                        }
                        else -> {}
                    }
                }
                if (ring > 0f) {
                    // A draughts king has no inlay of its own, so the fading one comes from the
                    // man. It is drawn after the crown and lies over it until it is gone.
                    for (part in flat) if (part.role == Role.INLAY) {
                        drawPath(part.path, tone.inlay, alpha = alpha * ring, style = Stroke(3.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
                // The ring starts at radius 30 with 0.9 of alpha. At ms 180, gold is 0.5, so the
                // radius is 47 and the opacity is 0.45 × alpha. From 360 ms on, the ring is not
                // drawn.
                if (gold < 1f) {
                    drawCircle(GOLD, radius = 30f + 34f * gold, center = Offset(50f, 48f), alpha = alpha * (1f - gold) * 0.9f, style = Stroke(3f))
                }
            }
        }
    }

    /**
     * What stands on a square, as piece type and whether it is white; '.' is an
     * empty square. Chess reads the letter and its case; in draughts an upper-case
     * letter is a king and 'w' or 'W' is white.
     */
    fun of(c: Char, draughts: Boolean): Pair<Char, Boolean>? =
        if (c == '.') null
        else if (draughts) Pair(if (c.isUpperCase()) 'D' else 'M', c.lowercaseChar() == 'w')
        else Pair(c.uppercaseChar(), c.isUpperCase())
}

/** Draws one game piece of the given square [size]. */
@Composable
fun GamePiece(type: Char, white: Boolean, size: Dp, modifier: Modifier = Modifier, set: String? = null) {
    // Both paths draw at the origin sized to minDimension, so a piece fits the shorter side if the
    // modifier makes the canvas non-square.
    Canvas(modifier.size(size)) {
        // The && short-circuits, so drawSetPiece runs only when set is non-null; its Boolean
        // result decides whether the built-in fallback draws.
        val drawn = set != null &&
            with(PieceArt) { drawSetPiece(set, type, white, Offset.Zero, this@Canvas.size.minDimension) }
        // Fall back to the built-in pieces when no set is given or the set has no art for this piece
        if (!drawn)
            with(GamePieces) { drawPiece(type, white, Offset.Zero, this@Canvas.size.minDimension) }
    }
}
