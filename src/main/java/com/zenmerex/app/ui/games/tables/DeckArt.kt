package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.grants.CosmeticCatalog

/**
 * The colours a deck of cards is drawn with: its face, its back and the
 * red of the red suits.
 */
@Immutable
class DeckArt(
    val face: Color,
    val face2: Color,
    val edge: Color,
    val ink: Color,
    /** The artwork's gold, where a deck has one. */
    val gold: Color?,
    val back: Color,
    val back2: Color,
    val backLine: Color,
    val rim: Color,
    val emblem: Color,
    val red: Color = Color(0xFFD3243B),
) {
    /**
     * Only Night overrides red, with a lighter red on its dark face. The other decks keep the
     * default.
     */
    companion object {
        /** The default deck. */
        val Classic = DeckArt(
            face = Color(0xFFFFFFFF),
            face2 = Color(0xFFF3F1EC),
            edge = Color(0xFFE2DED6),
            ink = Color(0xFF1E1B2C),
            gold = null,
            back = Color(0xFFB3202F),
            back2 = Color(0xFF7E1220),
            backLine = Color.White.copy(alpha = .17f),
            rim = Color.White,
            emblem = Color.White,
        )

        /** The night deck: a dark face, gold ink and a dark back. */
        val Night = DeckArt(
            face = Color(0xFF1D1A28),
            face2 = Color(0xFF0F0D17),
            edge = Color(0xFFC9A24E),
            ink = Color(0xFFE9C46A),
            gold = Color(0xFFE9C46A),
            back = Color(0xFF16131F),
            back2 = Color(0xFF07060B),
            backLine = Color(0xFFE9C46A).copy(alpha = .20f),
            rim = Color(0xFFC9A24E),
            emblem = Color(0xFFE9C46A),
            red = Color(0xFFFF6A63),
        )

        /** The ZenmeRex deck: a light face on a blue back. */
        val ZenmeRex = DeckArt(
            face = Color(0xFFFFFFFF),
            face2 = Color(0xFFF1F4FA),
            edge = Color(0xFFDCE3EE),
            ink = Color(0xFF1B2233),
            gold = null,
            back = Color(0xFF1E6BFF),
            back2 = Color(0xFF0A3BB0),
            backLine = Color.White.copy(alpha = .18f),
            rim = Color.White,
            emblem = Color.White,
        )

        @get:JvmName("classicDeck") val classic get() = Classic
        @get:JvmName("nightDeck") val night get() = Night

        /** The deck for a cosmetic id; the classic one when nothing matches. */
        fun of(id: String?): DeckArt = when (id) {
            // A null or unmatched id falls through to Classic, so a card always has a deck to draw
            // with. The founder deck uses the Night colours.
            CosmeticCatalog.FOUNDER_DECK.id -> Night
            // Ids are matched by exact string equality, so any change in case or spelling means
            // Classic.
            CosmeticCatalog.ZENMEREX_DECK.id -> ZenmeRex
            else -> Classic
        }
    }
}
