package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

// Fixed tilt sequence used by the board.
private val tilts = floatArrayOf(-1.6f, 1.2f, -0.6f, 1.8f, -1.1f, 0.8f, -1.4f, 1.0f, -0.4f)

/**
 * Seat geometry of the twenty-one table for the given [style] and number of players [n].
 */
fun layout21(style: TableStyle, n: Int): Layout21 {
    val lamp = style == TableStyle.Lamp
    // Both baselines sit 62 above their style base, and Lamp's sit 10 further down, e.g. hand 612
    // versus 602.
    val handBottom = (if (lamp) 674f else 664f) - 62f
    val chipsBottom = (if (lamp) 574f else 564f) - 62f
    // Any count of two or fewer, including zero or one, takes the heads-up layout.
    if (n <= 2) {
        // Heads-up: a single opponent across the table from the player.
        val bet = if (lamp) 42f else 46f
        // Centres a five-bet row plus 24 of spacing on x = 206, then shifts it 22 left; with bet
        // 46 that gives 206 - 127 - 22 = 57, the same x as the bottom seat's bet row at larger
        // tables.
        val x = 206f - (5 * bet + 24) / 2 - 22f
        val betY = if (lamp) 204f else 134f
        val myBetY = if (lamp) 438f else 382f
        val opponent = when (style) {
            TableStyle.Casino -> Spot21(
                Offset(206f, 22f), 58f, Offset(206f, 100f), 22f, x, betY, bet, 5, 6f, 8f,
                Offset(352f, betY + 32), 50f, Offset(252f, 4f),
            )
            TableStyle.Modern -> Spot21(
                Offset(206f, 22f), 50f, Offset(206f, 94f), 22f, x, betY, bet, 5, 6f, 8f,
                Offset(352f, betY + 32), 50f, Offset(252f, 4f),
            )
            TableStyle.Lamp -> Spot21(
                Offset(206f, 62f), 92f, Offset(206f, 164f), 18f, x, betY, bet, 5, 6f, 8f,
                Offset(352f, betY + 32), 50f, Offset(266f, 40f),
            )
        }
        val bottomSpot = Spot21(
            Offset(206f, 900f), 0f, null, 0f, x, myBetY, bet, 5, 6f, 8f,
            Offset(352f, myBetY + 32), 50f, Offset.Zero,
        )
        return Layout21(
            bottomSpot,
            listOf(opponent),
            if (lamp) Offset(70f, 354f) else Offset(78f, 307f),
            40f,
            true,
            handBottom,
            chipsBottom,
            style != TableStyle.Lamp,
        )
    }
    val face = when (style) {
        TableStyle.Casino -> 58f
        TableStyle.Modern -> 50f
        TableStyle.Lamp -> 64f
    }
    val top = Spot21(
        Offset(206f, 22f), face, Offset(206f, 98f), 20f, 123f, 124f, 30f, 5, 4f, 5f,
        Offset(318f, 144f), 38f, Offset(252f, 4f),
    )
    val left = Spot21(
        Offset(46f, 198f), face, null, 0f, 34f, 258f, 28f, 3, 4f, 4f,
        Offset(152f, 280f), 38f, Offset(8f, 112f), true,
    )
    val right = Spot21(
        Offset(366f, 198f), face, null, 0f, 286f, 258f, 28f, 3, 4f, 4f,
        Offset(260f, 280f), 38f, Offset(404f, 112f), true, true,
    )
    val bottom = Spot21(
        Offset(206f, 900f), 0f, null, 0f, 57f, 412f, 46f, 5, 6f, 8f,
        Offset(352f, 444f), 50f, Offset.Zero,
    )
    // Three players use the two side seats; more players add the top seat between them.
    val row = if (n == 3) listOf(left, right) else listOf(left, top, right)
    // The row never exceeds three seats, so counts above four get the same layout as four.
    return Layout21(bottom, row, Offset(206f, 296f), 30f, false, handBottom, chipsBottom, false)
}
