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
) {
    companion object {
        /** The layout named by the table's parts: the seats, the deck, the trump pile, the play area and the hand. */
        operator fun invoke(
            spots: List<SpotD>, deckOrigin: Offset, deckBase: Float, trumpOrigin: Offset, trumpSize: Float,
            playFocus: Offset, playRx: Float, playRy: Float, playW: Float, cardSize: Float, carry: Float, compactHand: Boolean,
        ): LayoutD = LayoutD(others = spots, deck = deckOrigin, deckW = deckBase, bito = trumpOrigin, bitoW = trumpSize, pairs = playFocus,
            pairW = playRx, pairGap = playRy, handY = playW, handW = cardSize, spread = carry, logo = compactHand)
    }
}
