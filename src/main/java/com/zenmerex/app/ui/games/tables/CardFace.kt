package com.zenmerex.app.ui.games.tables

/** What a card tile shows. */
sealed interface CardFace {
    /**
     * The only face without a DeckArt; it holds an Int instead of a card string.
     */
    data class Main(val v: Int) : CardFace

    /** A card from [deck], with an optional [sign] mark. */
    data class Side(val card: String, val deck: DeckArt, val sign: Char? = null) : CardFace

    /** A card back of [deck]. */
    data class Back(val deck: DeckArt) : CardFace

    /** A playing card from [deck]. */
    data class Play(val card: String, val deck: DeckArt) : CardFace
}
