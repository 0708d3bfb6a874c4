package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

/**
 * Позиции карт в блоке. До двух карт — один ряд по центру; три — две сверху и одна снизу;
 * больше — три в верхнем ряду, остальные в нижнем.
 * @param k число карт в блоке, @param c центр блока, @param w ширина карты, @param gap шаг в ряду.
 */
fun pairPlaces(k: Int, c: Offset, w: Float, gap: Float): List<Offset> {
    // With w=100, rg≈165.2, so the rows sit at c.y ∓ 82.6.
    val rg = w * 1.4f * 1.18f // шаг между рядами — высота карты с зазором
    return when {
        // k of zero or less gives an empty list; k=2 places the cards at c.x ∓ gap/2.
        k <= 2 -> List(k) { i -> Offset(c.x + (i - (k - 1) / 2f) * gap, c.y) }
        k == 3 -> listOf(
            Offset(c.x - gap * 0.55f, c.y - rg / 2),
            Offset(c.x + gap * 0.55f, c.y - rg / 2),
            Offset(c.x,               c.y + rg / 2)
        )
        else -> {
            // 3 карты в верхнем ряду, остальные — в нижнем, по центру
            val top    = List(3) { i -> Offset(c.x + (i - 1) * gap,              c.y - rg / 2) }
            // Bottom row is centred on c.x: with k=5 its two cards sit at c.x ∓ gap/2, and with
            // k=6 its three at −gap, 0, +gap.
            val bottom = List(k - 3) { i -> Offset(c.x + (i - (k - 4) / 2f) * gap, c.y + rg / 2) }
            top + bottom
        }
    }
}
