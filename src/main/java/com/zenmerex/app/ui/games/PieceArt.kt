/*
 * Parses piece art from text lines into cached draw ops and paints them with Compose. Each op line
 * is split on '|' into path data, fill and stroke paints, stroke width, two alphas, a cap/join
 * pair and an optional affine transform. A paint string gives no paint, a solid ARGB color, or a
 * linear or radial gradient with stops. opsOf parses one set, colour and letter once and keeps the
 * result in a shared map. drawSetPiece then translates, scales and replays the ops, building
 * gradient brushes from each path's bounds at draw time.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Reads outside any provider fall back to a fresh default BoardDress.
 */
val LocalBoardDress = compositionLocalOf { BoardDress() }

/**
 * Compose renderer over [PieceSetsData]. Each piece is a list of path ops drawn
 * in a 100 x 100 space and scaled to the requested size.
 *
 * Compose gradients are not user-space, so gradient coords are stored as
 * fractions of the op path's bounds and resolved per draw.
 */
object PieceArt {

    /** Names of the built-in piece sets. */
    val SETS = listOf("classic", "wood", "gold")

    /**
     * Parsed fill or stroke source; brushOf turns each variant into either a brush or a plain
     * color.
     */
    private sealed interface Paint {
        class Solid(val color: Color) : Paint
        // Gradient coordinates are fractions (0..1) of the path bounds, resolved per draw.
        class Linear(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val stops: Array<Pair<Float, Color>>) : Paint
        // r is scaled by the average of the bounds' width and height, so 0.5 on an 80 x 40 path
        // gives a radius of 30.
        class Radial(val cx: Float, val cy: Float, val r: Float, val stops: Array<Pair<Float, Color>>) : Paint
    }

    /**
     * One drawing step. Fill is drawn before stroke, each alpha is multiplied by the caller's
     * alpha, and matrix, when set, applies only to this op.
     */
    private class Op(
        val path: Path,
        val fill: Paint?,
        val stroke: Paint?,
        val width: Float,
        val fillAlpha: Float,
        val strokeAlpha: Float,
        val cap: StrokeCap,
        val join: StrokeJoin,
        val matrix: Matrix?, // 4x4 column-major, SVG transform
    )

    /**
     * Filled lazily by opsOf and never cleared; holds parsed ops so each key's data is parsed
     * once.
     */
    private val cache = HashMap<Triple<String, Boolean, Char>, List<Op>>()

    /**
     * Hex ARGB text such as FF102030 is parsed as a Long and narrowed to Int, which keeps the
     * alpha byte in the top bits.
     */
    private fun parseColor(argb: String): Color = Color(argb.toLong(16).toInt())

    /**
     * Stop text is offset@color entries joined by ';', e.g. 0@FF000000;1@FFFFFFFF; empty pieces
     * from a trailing ';' are dropped.
     */
    private fun stops(s: String): Array<Pair<Float, Color>> =
        s.split(';').filter { it.isNotEmpty() }.map {
            // An entry without '@' gives its whole text to both sides, so the float or color parse
            // throws.
            val (off, c) = it.substringBefore('@') to it.substringAfter('@')
            off.toFloat() to parseColor(c)
        }.toTypedArray()

    /**
     * '-' means no paint, 'C' is followed by ARGB hex, 'L' by x1,y1,x2,y2 and 'R' by cx,cy,r; both
     * gradients then take ':' and the stop list. Any other prefix also gives null.
     */
    private fun paint(s: String): Paint? = when {
        s == "-" -> null
        s.startsWith("C") -> Paint.Solid(parseColor(s.substring(1)))
        s.startsWith("L") -> {
            // limit = 2 splits at the first ':' only; a gradient without ':' throws in the
            // destructuring.
            val (geo, st) = s.substring(1).split(':', limit = 2)
            val g = geo.split(',').map { it.toFloat() }
            Paint.Linear(g[0], g[1], g[2], g[3], stops(st))
        }
        s.startsWith("R") -> {
            val (geo, st) = s.substring(1).split(':', limit = 2)
            val g = geo.split(',').map { it.toFloat() }
            Paint.Radial(g[0], g[1], g[2], stops(st))
        }
        else -> null
    }

    /**
     * Fields by index: 0 path data, 1 fill, 2 stroke, 3 stroke width, 4 fill alpha, 5 stroke
     * alpha, 6 cap and join letters, 7 optional transform. Fields 0 to 6 must be present.
     */
    private fun parseOp(line: String): Op {
        val f = line.split('|')
        // Affine matrix (a,b,c,d,e,f) -> 4x4 column-major
        val m = f.getOrNull(7)?.takeIf { it.isNotEmpty() }?.let {
            val v = it.split(',').map { t -> t.toFloat() }
            // Matrix() starts as identity, so only the 2D slots change. For example, 1,0,0,1,10,5
            // shifts the op 10 right and 5 down in the 100-unit space.
            Matrix().apply {
                values[0] = v[0]
                values[1] = v[1]
                values[4] = v[2]
                values[5] = v[3]
                values[12] = v[4]
                values[13] = v[5]
            }
        }
        // Field 6 needs at least two characters; an unknown letter falls back to a Butt cap or a
        // Miter join.
        val cj = f[6]
        return Op(
            path = PathParser().parsePathString(f[0]).toPath(),
            fill = paint(f[1]),
            stroke = paint(f[2]),
            width = f[3].toFloat(),
            fillAlpha = f[4].toFloat(),
            strokeAlpha = f[5].toFloat(),
            cap = when (cj[0]) { 'r' -> StrokeCap.Round; 's' -> StrokeCap.Square; else -> StrokeCap.Butt },
            join = when (cj[1]) { 'r' -> StrokeJoin.Round; 'v' -> StrokeJoin.Bevel; else -> StrokeJoin.Miter },
            matrix = m,
        )
    }

    /**
     * Returns cached ops, else parses the entry from PieceSetsData.all and stores it, skipping
     * blank lines. A missing key gives null without caching, so it is looked up again on the next
     * call.
     */
    private fun opsOf(set: String, white: Boolean, letter: Char): List<Op>? {
        val k = Triple(set, white, letter)
        cache[k]?.let { return it }
        val data = PieceSetsData.all[k] ?: return null
        val ops = data.lineSequence().filter { it.isNotBlank() }.map { parseOp(it) }.toList()
        cache[k] = ops
        return ops
    }

    /**
     * Exactly one side of the pair is non-null. Solids give a color, and gradients give a brush
     * placed over the path's bounds in the op's local 100-unit space.
     */
    private fun brushOf(
        p: Paint, path: Path,
    ): Pair<Brush?, Color?> {
        return when (p) {
            is Paint.Solid -> null to p.color
            is Paint.Linear -> {
                // Example: bounds with left 20, top 10, width 60 and height 80, with x1 0.5, y1 0,
                // x2 0.5, y2 1, run the gradient from (50,10) to (50,90).
                val b = path.getBounds()
                val w = b.right - b.left; val h = b.bottom - b.top
                Brush.linearGradient(
                    *p.stops,
                    start = Offset(b.left + p.x1 * w, b.top + p.y1 * h),
                    end = Offset(b.left + p.x2 * w, b.top + p.y2 * h),
                ) to null
            }
            is Paint.Radial -> {
                val b = path.getBounds()
                val w = b.right - b.left; val h = b.bottom - b.top
                // The 0.01 floor keeps a zero-size path or a zero r from giving a zero radius.
                Brush.radialGradient(
                    *p.stops,
                    center = Offset(b.left + p.cx * w, b.top + p.cy * h),
                    radius = (p.r * (w + h) / 2f).coerceAtLeast(0.01f),
                ) to null
            }
        }
    }

    /**
     * Checks the raw data only, without parsing or touching the cache.
     */
    fun has(set: String, white: Boolean, letter: Char): Boolean =
        PieceSetsData.all.containsKey(Triple(set, white, letter))

    /** Draw piece [letter] of [set]/[white] into a [size] x [size] square at [topLeft].
     *  Returns false when no art exists. */
    fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSetPiece(
        set: String, letter: Char, white: Boolean, topLeft: Offset, size: Float, alpha: Float = 1f,
    ): Boolean {
        // Unknown art returns false before anything is drawn.
        val ops = opsOf(set, white, letter) ?: return false
        translate(topLeft.x, topLeft.y) {
            // Scaling about the translated origin maps the 100-unit art space onto size; for
            // example, size 48 scales by 0.48.
            scale(size / 100f, size / 100f, Offset.Zero) {
                for (op in ops) {
                    // The outline is drawn over the fill. The caller's alpha multiplies each op's
                    // own alpha, so 0.5 times 0.8 gives 0.4.
                    val draw: DrawScope.() -> Unit = {
                        op.fill?.let { p ->
                            val (b, c) = brushOf(p, op.path)
                            // c!! holds because brushOf returns a color whenever it returns no
                            // brush.
                            if (b != null) drawPath(op.path, b, alpha = op.fillAlpha * alpha)
                            else drawPath(op.path, c!!, alpha = op.fillAlpha * alpha)
                        }
                        op.stroke?.let { p ->
                            val st = Stroke(op.width, cap = op.cap, join = op.join)
                            val (b, c) = brushOf(p, op.path)
                            if (b != null) drawPath(op.path, b, alpha = op.strokeAlpha * alpha, style = st)
                            else drawPath(op.path, c!!, alpha = op.strokeAlpha * alpha, style = st)
                        }
                    }
                    val mtx = op.matrix
                    // The transform wraps only this op and is undone before the next one.
                    if (mtx != null) withTransform({ transform(mtx) }) { draw() }
                    else draw()
                }
            }
        }
        return true
    }
}
