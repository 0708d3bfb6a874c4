package com.zenmerex.desktop

import java.awt.Rectangle
import kotlin.math.ceil

/**
 * Pure placement math for the corner-stacked notice board.
 *
 * Cells are stacked [GAP] apart inside the usable work area, inset by [MARGIN].
 */
object CornerLayout {
    /** Cell width in px. */
    const val WIDTH = 360

    /** Space between stacked cells. */
    const val GAP = 8

    /** Distance from the screen edge / work-area bounds. */
    const val MARGIN = 12

    /**
     * How many body lines [text] occupies in a [width]-wide cell. Newlines always
     * break; the estimate uses an 8.2 px-per-char budget scaled by [scale], with
     * at least 10 characters per line. The result is clamped to 2..3 lines.
     */
    fun lines(text: String, width: Int = WIDTH, scale: Float = 1f): Int {
        val pad = 14
        val dot = 44
        val gap = 12
        // At the default 360 px width this leaves 360 - 14 - 44 - 12 - 14 = 276 px for text, which
        // is 33 chars per line at scale 1.
        val wrapPx = (width - pad - dot - gap - pad).toFloat()
        val charsPerLine = (wrapPx / (8.2f * scale)).toInt().coerceAtLeast(10)
        // Each newline-separated segment is rounded up to whole lines and counts as at least one,
        // even when empty.
        val n = text.split('\n').sumOf { line ->
            ((line.length + charsPerLine - 1) / charsPerLine).coerceAtLeast(1)
        }
        return n.coerceIn(2, 3)
    }

    /**
     * Cell height: title row + reserved [lines] body lines + an optional button
     * slot + padding. The button slot is at least 34 px tall and grows with [scale].
     */
    fun height(n: CornerNotice, scale: Float = 1f): Int {
        // Cells with buttons always reserve exactly 2 body lines, whatever the text length.
        val l = if (n.buttons) 2 else lines(n.text, scale = scale)
        val pad = 12
        val titleRow = maxOf(28f, 20f * scale)
        val button = if (n.buttons) 8 + maxOf(34f, 20f * scale) else 0f
        // With 2 body lines, no buttons and scale 1 this is 12 + 28 + 40 + 12 + 4 = 96 px.
        return ceil(pad + titleRow + l * 20f * scale + button + pad + 4).toInt()
    }

    /**
     * Absolute rectangles for the visible [heights], packed from [corner] within
     * [area]. Only whole cells that fit are returned, so they never overlap each
     * other. The list may be shorter than [heights] at higher font scales.
     */
    fun place(
        area: Rectangle,
        corner: Corner,
        heights: List<Int>,
        width: Int = WIDTH,
        gap: Int = GAP,
        margin: Int = MARGIN,
    ): List<Rectangle> {
        // Narrow work areas shrink the cell to fit between the margins, but never below 1 px.
        val w = minOf(width, area.width - 2 * margin).coerceAtLeast(1)
        val left = if (corner.left) area.x + margin else area.x + area.width - margin - w
        val available = area.height - 2 * margin
        var used = 0
        var fitCount = 0
        for (h in heights) {
            val cost = h + if (fitCount == 0) 0 else gap
            // The first cell is always kept, even if taller than the work area, so non-empty input
            // never yields an empty list.
            if (used + cost > available && fitCount > 0) break
            used += cost
            fitCount++
        }
        var y: Int
        when {
            corner.top -> {
                y = area.y + margin
                return heights.take(fitCount).map { h ->
                    val r = Rectangle(left, y, w, h)
                    y += h + gap
                    r
                }
            }
            else -> {
                // Bottom corners stack upward, so the first height sits nearest the corner edge.
                y = area.y + area.height - margin
                return heights.take(fitCount).map { h ->
                    val r = Rectangle(left, y - h, w, h)
                    y -= h + gap
                    r
                }
            }
        }
    }
}
