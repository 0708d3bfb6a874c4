package com.zenmerex.app.ui.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LAST = Color(247, 186, 64).copy(alpha = 0.50f)
private val SELECTED = Color(247, 176, 40).copy(alpha = 0.82f)
private val HINT = Color(0xFF2B2540).copy(alpha = 0.30f)
private val AMBER = Color(0xFFF2A419)
private val RED = Color(0xFFE34948)

@Composable
fun GameBoard(
    board: CharArray,
    draughts: Boolean,
    marks: BoardMarks,
    description: String,
    modifier: Modifier = Modifier,
    /** Puts white's first rank at the top. */
    flipped: Boolean = false,
    /** Draws the a–h / 1–8 edge labels. */
    coords: Boolean = true,
    radius: Dp = 14.dp,
    actions: List<Pair<String, () -> Unit>> = emptyList(),
    /** The piece-motion recording to play, or null for a plain still frame. */
    motion: MoveMotion? = null,
    /** Playback time of [motion] in ms; a negative value shows the still board. */
    clock: () -> Float = { -1f },
    /** Tap on a square → its index; null = the board is not interactive. */
    onSquare: ((Int) -> Unit)? = null,
) {
    val dress = LocalBoardDress.current
    val light = Color(dress.board.light)
    val dark = Color(dress.board.dark)
    val measurer = rememberTextMeasurer()
    val labelStyle = remember { TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Bold) }

    Canvas(
        modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(radius))
            .semantics {
                contentDescription = description
                if (actions.isNotEmpty()) {
                    // Returning true reports each action as handled.
                    customActions = actions.map { (label, run) ->
                        CustomAccessibilityAction(label) { run(); true }
                    }
                }
            }
            .then(
                if (onSquare == null) Modifier
                else Modifier.pointerInput(flipped, onSquare) {
                    detectTapGestures { offset ->
                        val c = size.width / 8f
                        // Unflipped, cell (0, 7) is square 0 (a1). Flipped, cell (0, 0) is 0 * 8 +
                        // 7 = 7 (h1).
                        onSquare(
                            squareAt(
                                (offset.x / c).toInt().coerceIn(0, 7),
                                (offset.y / c).toInt().coerceIn(0, 7),
                                flipped,
                            ),
                        )
                    }
                }
            ),
    ) {
        val cell = size.width / 8f

        fun corner(sq: Int): Offset {
            val (col, row) = cellOf(sq, flipped)
            return Offset(col * cell, row * cell)
        }
        fun center(sq: Int) = corner(sq) + Offset(cell / 2, cell / 2)

        for (sq in 0 until 64) {
            drawRect(
                color = if ((sq % 8 + sq / 8) % 2 == 0) dark else light,
                topLeft = corner(sq),
                size = Size(cell, cell),
            )
        }

        // While the motion plays, it replaces the still marks and pieces.
        val now = clock()
        // A motion is shown only while 0 ≤ now < total. At or after [total], and for a negative
        // clock, the still frame is drawn.
        val action = motion?.takeIf { now >= 0f && now < it.total }
        if (action != null) {
            drawMotion(action, now, cell, ::corner, ::center, dress)
            if (coords) drawCoords(cell, flipped, light, dark, measurer, labelStyle)
            // During motion the coordinate labels are drawn over the pieces. In the still frame
            // they are drawn before them, so pieces cover them.
            return@Canvas
        }

        marks.last.forEach { sq -> drawRect(LAST, corner(sq), Size(cell, cell)) }
        marks.selected?.let { sq -> drawRect(SELECTED, corner(sq), Size(cell, cell)) }

        marks.check?.let { sq ->
            drawRect(
                brush = Brush.radialGradient(
                    listOf(Color(0xFFFF4D4D).copy(alpha = 0.95f), RED.copy(alpha = 0.55f), RED.copy(alpha = 0f)),
                    center = center(sq), radius = cell / 2,
                ),
                topLeft = corner(sq), size = Size(cell, cell),
            )
        }

        // Forced moves: an amber outline inside the square.
        for (sq in marks.must) {
            // The inset is 5% of the cell on every side, so the outline stays inside the square.
            val inset = cell * 0.05f
            drawRoundRect(
                color = AMBER,
                topLeft = corner(sq) + Offset(inset, inset),
                size = Size(cell - 2 * inset, cell - 2 * inset),
                cornerRadius = CornerRadius(cell * 0.14f),
                style = Stroke(cell * 0.07f),
            )
        }

        if (coords) drawCoords(cell, flipped, light, dark, measurer, labelStyle)

        // [board] must hold at least 64 entries. Characters [GamePieces.of] rejects are skipped as
        // empty.
        for (sq in 0 until 64) {
            val p = GamePieces.of(board[sq], draughts) ?: continue
            // Taken pieces are drawn faded, under their ⨯.
            val alpha = if (sq in marks.taken) 0.42f else 1f
            // A 2% inset with 96% size centres the piece in its square.
            drawDressed(
                dress, p.first, p.second,
                corner(sq) + Offset(cell * 0.02f, cell * 0.02f),
                cell * 0.96f, alpha,
            )
        }

        // The last move's multi-step route, drawn quietly while nothing is selected.
        marks.lastPath
            ?.takeIf { it.size > 2 && marks.selected == null }
            ?.let { drawQuietPath(it.map(::center), cell) }

        // Two points are the least that make a line.
        marks.path?.takeIf { it.size > 1 }?.let { drawCapturePath(it.map(::center), cell) }

        // The ⨯ badges are drawn after the pieces so they sit on top, near each square's top-right
        // corner.
        for (sq in marks.taken) drawTaken(corner(sq) + Offset(cell * 0.82f, cell * 0.18f), cell)

        for (sq in marks.dots) drawCircle(HINT, cell * 0.16f, center(sq))
        for (sq in marks.rings) drawCircle(HINT, cell * 0.44f, center(sq), style = Stroke(cell * 0.09f))
    }
}

/** Draws one frame of [action] at time [now] (ms) over the bare squares. */
private fun DrawScope.drawMotion(
    action: MoveMotion,
    now: Float,
    cell: Float,
    corner: (Int) -> Offset,
    center: (Int) -> Offset,
    dress: BoardDress = BoardDress(),
) {
    val drawPiece = { c: Char, at: Offset, scale: Float, alpha: Float ->
        val p = GamePieces.of(c, action.draughts)
        if (p != null) {
            // The piece is scaled about [at], its centre.
            val s = cell * 0.96f * scale
            drawDressed(
                dress, p.first, p.second, at - Offset(s / 2, s / 2), s,
                alpha = alpha.coerceIn(0f, 1f),
            )
        }
    }
    // Squares lit by the move, at the recording's current light level.
    val lit = action.light(now)
    if (lit > 0f) {
        action.lit.forEach { sq ->
            drawRect(LAST.copy(alpha = LAST.alpha * lit), corner(sq), Size(cell, cell))
        }
    }
    // Check: a red glow on the king's square.
    action.check?.let { sq ->
        val glow = action.checkGlow(now)
        if (glow > 0f) {
            drawRect(
                Brush.radialGradient(
                    listOf(
                        Color(0xFFFF4D4D).copy(alpha = 0.95f * glow),
                        RED.copy(alpha = 0.55f * glow),
                        RED.copy(alpha = 0f),
                    ),
                    center = center(sq),
                    radius = cell / 2,
                ),
                corner(sq), Size(cell, cell),
            )
        }
    }
    // Pieces that don't move this turn.
    for (sq in 0 until 64) {
        // [action.still] is read for all 64 squares. '.' marks an empty square.
        if (action.still[sq] != '.') drawPiece(action.still[sq], center(sq), 1f, 1f)
    }
    // The capture route, shown until the mover lands.
    action.path?.takeIf { it.size > 1 && now < action.landed }
        ?.let { drawCapturePath(it.map(center), cell) }
    // Taken pieces fade and shrink away.
    for (t in action.taken) {
        val (alpha, scale) = when {
            // Reduced motion fades taken pieces over 120 ms without shrinking them.
            action.reduced -> Pair(1f - MoveMotion.part(now, 0, 120), 1f)
            t.markAt >= 0 -> {
                val gone = MoveMotion.GONE_EASE.transform(
                    MoveMotion.part(now, t.goneAt, t.goneDur),
                )
                // The piece is at full alpha until [t.markAt], then at 0.45, fading as [gone]
                // rises. At gone = 1 the alpha is 0 and the scale is 0.85.
                Pair(if (now < t.markAt) 1f else 0.45f * (1f - gone), 1f - 0.15f * gone)
            }
            else -> {
                val p = MoveMotion.part(now, t.goneAt, t.goneDur)
                Pair(1f - p, 1f - 0.15f * p)
            }
        }
        if (alpha > 0f) drawPiece(t.piece, center(t.square), scale, alpha)
        // The ⨯ pops in once the piece is marked as taken.
        if (!action.reduced && t.markAt >= 0 && now >= t.markAt && alpha > 0f) {
            // Negative spring values are clamped, and [drawTaken] skips a scale of 0.
            val pop = MoveMotion.spring(now - t.markAt, 0.5f, 1400f).coerceAtLeast(0f)
            // The badge follows the fading piece. At alpha 0.45 or more it is full size, at 0.225
            // it is half size.
            drawTaken(corner(t.square) + Offset(cell * 0.82f, cell * 0.18f), cell, pop * (alpha / 0.45f).coerceAtMost(1f))
        }
    }
    // Moving pieces.
    for (g in action.glides) {
        if (action.reduced) {
            val p = MoveMotion.part(now, 0, 120)
            drawPiece(g.piece, center(g.from), 1f, 1f - p)
            // The landing piece is [g.becomes] if set, else whatever [action.after] holds on
            // [g.to], else the moving piece itself.
            val becomes = g.becomes ?: action.after[g.to].takeIf { it != '.' } ?: g.piece
            drawPiece(becomes, center(g.to), 1f, p)
        } else {
            // Position along the current leg of the route.
            val (leg, q) = action.legOf(g, now)
            // Before the first leg the piece sits on [g.from] and after the last it sits on
            // [g.to]. In between, squares[leg + 1] is read, so [g.squares] needs one more entry
            // than [g.durs].
            val at = when {
                leg < 0 -> center(g.from)
                leg >= g.durs.size -> center(g.to)
                else -> lerpOffset(center(g.squares[leg]), center(g.squares[leg + 1]), q)
            }
            // A hop lifts and swells the piece over a shadow.
            val hopping = leg in g.durs.indices && q < 1f
            val bump = if (hopping) MoveMotion.bump(q) else 0f
            val rise = if (g.hop) cell * 0.25f * bump else 0f
            if (g.hop && rise > 0f) {
                // The shadow stays on the board at [at] while the piece rises. Its alpha drops
                // from 0.18 at bump 0 to 0.09 at bump 1.
                drawOval(
                    color = Color(0x2E140C28).copy(alpha = 0.18f * (1f - 0.5f * bump)),
                    topLeft = at - Offset(cell * 0.38f, -cell * 0.02f),
                    size = Size(cell * 0.76f, cell * 0.42f),
                )
            }
            val pos = at - Offset(0f, rise)
            // At bump 1 a hop scales the piece to 1.10 and a slide to 1.06.
            val zoom = 1f + (if (g.hop) 0.10f else 0.06f) * bump
            val fold = g.crownLeg
            // Crowning takes precedence over [g.becomes] from the moment [g.crownAt] is reached.
            if (fold != null && now >= g.crownAt) {
                val s = cell * 0.96f * zoom
                val t = now - g.crownAt
                // Crowning plays for its first 260 ms, then the king is drawn.
                if (t < 260f) {
                    with(GamePieces) {
                        drawCrowning(g.piece.lowercaseChar() == 'w', pos - Offset(s / 2, s / 2), s, t)
                    }
                } else {
                    drawPiece(g.piece.uppercaseChar(), pos, zoom, 1f)
                }
            } else {
                val becomes = g.becomes
                if (becomes != null && now >= g.becomesAt) {
                    // Promotion: the piece fades out as the new one springs in.
                    val p = MoveMotion.part(now, g.becomesAt, 220)
                    drawPiece(g.piece, pos, 1f - 0.2f * p, 1f - p)
                    // The new piece's alpha p * 1.6 reaches 1 at p = 0.625 and is clamped to 1
                    // after that, so it is solid before the old piece has gone.
                    drawPiece(becomes, pos, 0.8f + 0.2f * MoveMotion.spring(now - g.becomesAt, 0.55f, 600f), p * 1.6f)
                } else {
                    drawPiece(g.piece, pos, zoom, 1f)
                }
            }
        }
    }
}

/** Draws one piece with the dress's set for its side; if the set can't draw it, falls back
 *  to [GamePieces.drawPiece]. */
fun DrawScope.drawDressed(
    dress: BoardDress, letter: Char, white: Boolean, topLeft: Offset, size: Float, alpha: Float = 1f,
) {
    val drawn = with(PieceArt) {
        drawSetPiece(if (white) dress.white else dress.black, letter, white, topLeft, size, alpha)
    }
    // The fallback runs only when the dress's set reports it did not draw the letter.
    if (!drawn) with(GamePieces) { drawPiece(letter, white, topLeft, size, alpha) }
}

/** Canvas cell (col, row) → square index, white-POV [0 = a1 .. 63 = h8]. Flipped puts
 *  white's first rank at the top. */
fun squareAt(col: Int, row: Int, flipped: Boolean): Int =
    if (flipped) row * 8 + (7 - col) else (7 - row) * 8 + col

/** Square index → canvas (col, row), row counted from the top. */
fun cellOf(sq: Int, flipped: Boolean): Pair<Int, Int> =
    if (flipped) Pair(7 - sq % 8, sq / 8) else Pair(sq % 8, 7 - sq / 8)

/** Edge coordinates in the board's two shades, each label in the opposite shade of its
 *  square. Flipped, the letters and numbers follow the board. */
private fun DrawScope.drawCoords(
    cell: Float,
    flipped: Boolean,
    light: Color,
    dark: Color,
    measurer: TextMeasurer,
    style: TextStyle,
) {
    val px = cell * 0.21f
    // Sized to the cell, with the font scale divided out.
    val s = style.copy(fontSize = (px / density / fontScale).sp)
    for (col in 0 until 8) {
        // File letters run along the bottom row and rank numbers along the left column.
        val sq = squareAt(col, 7, flipped)
        // The label takes the shade the square does not have: a dark square gets a light label.
        val on = if ((sq % 8 + sq / 8) % 2 == 0) light else dark
        val laid = measurer.measure("abcdefgh"[sq % 8].toString(), s.copy(color = on))
        drawText(
            laid,
            topLeft = Offset(
                (col + 1) * cell - laid.size.width - cell * 0.07f,
                8 * cell - laid.size.height - cell * 0.02f,
            ),
        )
    }
    for (row in 0 until 8) {
        val sq = squareAt(0, row, flipped)
        val on = if ((sq % 8 + sq / 8) % 2 == 0) light else dark
        val laid = measurer.measure((sq / 8 + 1).toString(), s.copy(color = on))
        drawText(laid, topLeft = Offset(cell * 0.06f, row * cell + cell * 0.02f))
    }
}

/** The capture route: a dashed amber line over a white halo, with a ringed amber dot at
 *  every stop after the first. */
private fun DrawScope.drawCapturePath(points: List<Offset>, cell: Float) {
    // [points] must not be empty, or points[0] throws.
    val line = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (p in points.drop(1)) lineTo(p.x, p.y)
    }
    // The white halo keeps the dashed line legible over the pieces.
    drawPath(line, Color.White.copy(alpha = 0.9f),
        style = Stroke(cell * 0.13f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // Dashes of 0.02 cell with round caps render as a row of dots spaced 0.16 cell apart.
    drawPath(line, AMBER, style = Stroke(cell * 0.07f, cap = StrokeCap.Round,
        join = StrokeJoin.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(cell * 0.02f, cell * 0.16f))))
    for (p in points.drop(1)) {
        drawCircle(AMBER, cell * 0.17f, p)
        drawCircle(Color.White, cell * 0.17f, p, style = Stroke(cell * 0.05f))
    }
}

/** Interpolate two board positions — linear. */
private fun lerpOffset(a: Offset, b: Offset, t: Float) = Offset(
    a.x + (b.x - a.x) * t,
    a.y + (b.y - a.y) * t,
)

/** A finished route, far quieter than [drawCapturePath]: no halo, a thin translucent amber
 *  dash with small dots at each intermediate stop. */
private fun DrawScope.drawQuietPath(points: List<Offset>, cell: Float) {
    val line = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (p in points.drop(1)) lineTo(p.x, p.y)
    }
    drawPath(line, AMBER.copy(alpha = 0.55f), style = Stroke(cell * 0.04f, cap = StrokeCap.Round,
        join = StrokeJoin.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(cell * 0.02f, cell * 0.12f))))
    // Dots go on intermediate stops only, never on the start or the end.
    for (p in points.drop(1).dropLast(1)) drawCircle(AMBER.copy(alpha = 0.6f), cell * 0.07f, p)
}

/** A red ⨯ badge marking a taken piece. [scale] sizes it; 0 or less draws nothing. */
private fun DrawScope.drawTaken(at: Offset, cell: Float, scale: Float = 1f) {
    if (scale <= 0f) return
    val s = cell * 0.15f * scale
    drawCircle(RED, s, at)
    val d = s * 0.45f
    // The stroke width stops growing at scale 1, while the circle keeps growing when the scale
    // overshoots.
    val w = cell * 0.04f * scale.coerceAtMost(1f)
    drawLine(Color.White, at + Offset(-d, -d), at + Offset(d, d), w, StrokeCap.Round)
    drawLine(Color.White, at + Offset(d, -d), at + Offset(-d, d), w, StrokeCap.Round)
}

/** Frames a board: a rounded border in the dress's frame color, shaded with a gradient and
 *  a highlight along its top edge, optionally shadowed. [frame] 0 = no border (plain clip). */
@Composable
fun Modifier.boardFrame(frame: Dp, shadow: Boolean = true): Modifier {
    val f = Color(LocalBoardDress.current.board.frame)
    // A frame of Hairline or less draws no border, only a 6 dp clip.
    if (frame <= Dp.Hairline) return clip(RoundedCornerShape(6.dp))
    // The corner radius grows with the frame width.
    val shape = RoundedCornerShape(frame + 6.dp)
    return this
        .then(if (shadow) Modifier.shadow(elevation = frame + 6.dp, shape = shape) else Modifier)
        .clip(shape)
        .background(Brush.linearGradient(listOf(lerp(f, Color.White, 0.20f), f, lerp(f, Color.Black, 0.30f))))
        .drawBehind { // the light catching the border's top edge
            drawLine(
                Color.White.copy(alpha = 0.18f),
                Offset(size.height * 0.1f, 1f), Offset(size.width - size.height * 0.1f, 1f),
                strokeWidth = 1.5.dp.toPx(),
            )
        }
        .padding(frame)
}

/** A framed, non-interactive board drawn in [dress], without edge labels. */
@Composable
fun FramedBoard(
    position: CharArray,
    draughts: Boolean,
    modifier: Modifier,
    frame: Dp = 4.dp,
    shadow: Boolean = false,
    marks: BoardMarks = BoardMarks(),
    dress: BoardDress = LocalBoardDress.current,
    description: String = "",
) = CompositionLocalProvider(LocalBoardDress provides dress) {
    Box(modifier.boardFrame(frame, shadow)) {
        GameBoard(
            position, draughts, marks, description,
            coords = false, radius = if (frame > Dp.Hairline) 4.dp else 6.dp,
        )
    }
}

/** A draughts board from space-separated square names ("a1 c3 …") for men and kings. */
fun draughtsBoard(white: String, black: String, whiteKings: String = "", blackKings: String = ""): CharArray {
    val b = CharArray(64) { '.' }
    fun put(squares: String, c: Char) = squares.split(' ').filter { it.isNotBlank() }.forEach {
        // Only the first two characters are read: "c3" → (3 − 1) * 8 + 2 = 18. A name off the
        // board indexes outside the array and throws.
        b[(it[1] - '1') * 8 + (it[0] - 'a')] = c
    }
    // Kings are placed after men, so a square named in both lists ends up a king.
    put(white, 'w'); put(black, 'b'); put(whiteKings, 'W'); put(blackKings, 'B')
    return b
}

/** FEN piece placement (ranks 8 to 1, separated by '/') → the board array. */
fun fenBoard(fen: String): CharArray {
    val b = CharArray(64) { '.' }
    fen.split('/').forEachIndexed { r, line ->
        var f = 0
        for (ch in line) {
            // Rank 8 comes first, so r = 0 fills indices 56..63. A digit skips that many empty
            // files, e.g. "8" leaves a whole rank empty. More than 8 ranks gives a negative index
            // and throws.
            if (ch.isDigit()) f += ch.digitToInt() else { b[(7 - r) * 8 + f] = ch; f++ }
        }
    }
    return b
}
