package com.zenmerex.app.core.image

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Уменьшение и обрезка готового изображения в памяти.
 */
internal object ImageScale {

    /**
     * Уменьшить усреднением по площади до [width]×[height] (не больше исходника).
     *
     * @return тот же объект, если уменьшать нечего.
     */
    fun downscale(src: Pixels, width: Int, height: Int): Pixels {
        // Clamped to 1..source size: this never enlarges, and zero or negative targets become 1.
        val target = width.coerceIn(1, src.width)
        val targetHeight = height.coerceIn(1, src.height)
        if (target == src.width && targetHeight == src.height) return src

        // Example 5→2, scale 2.5: pixel 0 covers source 0..2.5 with weights 0.4, 0.4, 0.2; pixel 1
        // covers 2.5..5 with 0.2, 0.4, 0.4.
        val horizontalWindow = spans(src.width, target)
        val verticalWindow = spans(src.height, targetHeight)

        // Сначала по горизонтали, каждая строка источника, затем по вертикали.
        //
        // Цвет копится умноженным на альфу, и в конце делится на накопленную альфу: так
        // прозрачные пиксели не подмешивают свой цвет. Пиксель с альфой меньше 0.5
        // становится полностью прозрачным.
        val vertical = FloatArray(target * src.height * 4)
        for (y in 0 until src.height) {
            val row = y * src.width
            for (x in 0 until target) {
                val s = horizontalWindow[x]
                var a = 0f; var r = 0f; var g = 0f; var b = 0f
                for (k in s.weights.indices) {
                    val p = src.argb[row + s.first + k]
                    // Weight times alpha makes the colour sums premultiplied, so fully transparent
                    // pixels contribute nothing.
                    val w = s.weights[k] * (p ushr 24)
                    a += w; r += w * ((p shr 16) and 0xFF); g += w * ((p shr 8) and 0xFF); b += w * (p and 0xFF)
                }
                val i = (y * target + x) * 4
                vertical[i] = a; vertical[i + 1] = r; vertical[i + 2] = g; vertical[i + 3] = b
            }
        }

        val out = IntArray(target * targetHeight)
        for (y in 0 until targetHeight) {
            val s = verticalWindow[y]
            for (x in 0 until target) {
                var a = 0f; var r = 0f; var g = 0f; var b = 0f
                for (k in s.weights.indices) {
                    val i = ((s.first + k) * target + x) * 4
                    val w = s.weights[k]
                    a += w * vertical[i]; r += w * vertical[i + 1]; g += w * vertical[i + 2]; b += w * vertical[i + 3]
                }
                // Below 0.5 the pixel becomes 0, which also keeps the divisions by a away from
                // zero.
                out[y * target + x] = if (a < 0.5f) 0 else
                    (channel(a) shl 24) or (channel(r / a) shl 16) or (channel(g / a) shl 8) or channel(b / a)
            }
        }
        return Pixels(target, targetHeight, out)
    }

    /**
     * Обрезать по центру до [w]×[h] (не больше исходника).
     *
     * @return тот же объект, если обрезать нечего.
     */
    fun crop(src: Pixels, w: Int, h: Int): Pixels {
        val cw = w.coerceIn(1, src.width); val ch = h.coerceIn(1, src.height)
        if (cw == src.width && ch == src.height) return src
        // An odd remainder puts the extra pixel on the right or bottom: width 5 cropped to 2 keeps
        // columns 1..2.
        val x0 = (src.width - cw) / 2; val y0 = (src.height - ch) / 2
        val out = IntArray(cw * ch)
        for (y in 0 until ch) src.argb.copyInto(out, y * cw, (y0 + y) * src.width + x0, (y0 + y) * src.width + x0 + cw)
        return Pixels(cw, ch, out)
    }

    /** Округление и зажатие в 0..255 для одного канала. */
    private fun channel(value: Float): Int = value.roundToInt().coerceIn(0, 255)

    /**
     * Отрезок источника, покрываемый одним целевым пикселем: индекс первого исходного
     * пикселя и доля каждого из них. Годится для обоих проходов.
     */
    private class Span(val first: Int, val weights: FloatArray)

    private fun spans(from: Int, to: Int): Array<Span> {
        // Each weight is the overlap divided by scale, so a span's weights sum to 1.
        val scale = from.toDouble() / to
        return Array(to) { i ->
            val start = i * scale
            val end = min(from.toDouble(), (i + 1) * scale)
            val first = start.toInt()
            // Clamped so that float rounding in ceil cannot index past the last source pixel.
            val last = min(from - 1, ceil(end).toInt() - 1)
            Span(first, FloatArray(last - first + 1) { k ->
                val c = first + k
                ((min(end, c + 1.0) - max(start, c.toDouble())) / scale).toFloat()
            })
        }
    }

}
