package com.zenmerex.app.ui.assistants

import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

/**
 * Lays out the card and the bento side by side, each half of the available width
 * (gap excluded). The card is made at least as tall as the bento.
 */
val CardBesideBentoPolicy = MultiContentMeasurePolicy { (cardM, bentoM), c ->
    val gap = 14.dp.roundToPx()
    // Clamped so a width below the gap gives no negative size; e.g. 300px with a 28px gap gives
    // 136 each.
    val w = ((c.maxWidth - gap) / 2).coerceAtLeast(0)
    // Bento is measured first because its height is the card's minimum height.
    val bentoP = bentoM.single().measure(Constraints(minWidth = w, maxWidth = w))
    val cardP = cardM.single().measure(Constraints(minWidth = w, maxWidth = w, minHeight = bentoP.height))
    layout(c.maxWidth, max(cardP.height, bentoP.height)) {
        cardP.place(0, 0)
        bentoP.place(w + gap, 0)
    }
}
