package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

/** Where the seats, the deck and the hand sit on the 21 table. */
class Layout21(
    val me: Spot21,
    val others: List<Spot21>,
    val deck: Offset,
    val deckW: Float,
    val deckChip: Boolean,
    val handY: Float,
    val chipsY: Float,
    val logo: Boolean,
)
