package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset
import com.zenmerex.app.core.games.tables.Durak

private fun BoutGone() {
    // Cards leaving the table, where they head and how they are drawn.
    class Gone(
        val cards: List<Pair<String, Offset>>,
        val to: Offset,
        val beaten: Boolean,
        val at: Int,
        val faces: Map<String, DeckArt>,
        val back: DeckArt,
    )

    // As a data class, two Last values compare equal field by field, including their lists.
    data class Last(val first: Int, val second: List<Durak.Pair>, val third: List<Offset>, val defender: Int)
}
