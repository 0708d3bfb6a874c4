package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

/** Where the seats, the deck, the discard and the pairs sit on the Durak table. */
class LayoutD(
    val others: List<SpotD>,
    val deck: Offset,
    val deckW: Float,
    val bito: Offset,
    val bitoW: Float,
    val pairs: Offset,
    val pairW: Float,
    val pairGap: Float,
    val handY: Float,
    val handW: Float,
    val spread: Float,
    val logo: Boolean,
)
