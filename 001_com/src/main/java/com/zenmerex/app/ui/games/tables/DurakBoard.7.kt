package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.ui.tapClickable

/** Открытая карта игрока. Тап — выбрать, тап по выбранной — сыграть. */
@Composable
private fun BoxScope.playingCard(
    canPlay: Boolean,
    lifted: Boolean,
    selected: MutableState<String?>,
    phase: String,
    onAct: (String) -> Unit,
    v: TableView,
    c: String,
    d: Durak.State,
    s: Stage,
    b: BoardD,
    me: Int?,
    w: Float,
    dim: Boolean,
    m: Modifier,
) {
    // Without canPlay the card gets no tap handler but keeps its description.
    val tapMod = if (canPlay)
        Modifier.tapClickable(label = if (lifted) "Сыграть" else "Выбрать") { playCard(lifted, phase, v, c, d, selected, onAct) }
    else Modifier
    Box(
        m.then(tapMod).semantics {
            // The selected mark is appended to the card text only while lifted.
            contentDescription = TableCards.cardText(c) + if (lifted) ", выбрана" else ""
            role = Role.Button
        },
    ) {
        // Выбранная карта — ярко «приподнятая»: большая, с тенью и рамкой.
        if (lifted) Box(
            Modifier.matchParentSize()
                .graphicsLayer { scaleX = 1.08f; scaleY = 1.06f }
                .shadow(s.d(16f), RoundedCornerShape(s.d(10f)), ambientColor = Color(0xFFF2C14E), spotColor = Color(0xFFF2C14E))
                .border(s.d(2.5f), Color(0xFFF2C14E), RoundedCornerShape(s.d(10f))),
        )
        // Card art comes from the deck chosen for me, which may be null.
        TableCard(CardFace.Play(c, b.deckOf(me)), s.d(w), dim = dim, lifted = lifted)
    }
}

/**
 * Stamps the gone cards with the current bout and keeps the face and back art, so they still draw
 * after leaving state.
 */
private fun boutGoneRecord(
    cards: List<String>,
    to: Offset,
    beaten: Boolean,
    d: Durak.State,
    faces: Map<String, CardFace>,
    back: DeckArt,
    gone: MutableState<BoutGoneGone?>,
) = boutGoneSetGone(gone, BoutGoneGone(cards, to, beaten, d.bout, faces, back))

/**
 * Snapshots the table as it stood, with each card's screen place and the defender, keyed by bout,
 * so the record outlasts the table being cleared within that bout.
 */
private fun boutGoneUpdateLast(d: Durak.State, places: List<Offset>, last: MutableState<BoutGoneLast?>) {
    // Пустой стол того же кона уже записан — снимок не затираем.
    if (d.table.isEmpty() && boutGoneLast(last)?.first == d.bout) return
    // Every new non-empty table of the same bout replaces the previous snapshot.
    boutGoneSetLast(last, BoutGoneLast(d.bout, d.table, places, d.defender))
}
