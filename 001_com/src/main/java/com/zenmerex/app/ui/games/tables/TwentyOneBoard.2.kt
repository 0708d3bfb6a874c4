package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.platform.reduceMotion

@Composable
fun BoxScope.TwentyOneBoard(b: Board21, s: Stage, onPlay: (String?, Char?) -> Unit) {
    val v = b.v
    val s21 = v.s21 ?: return
    val me = v.me
    val n = v.n
    val style = b.style
    val lay = remember(style, n) { layout21(style, n) }
    val still = reduceMotion()
    val others = v.others
    val shownSet = s21.sets.size
    val plate = b.plate
    val dimAll = plate != null || v.over

    // Keys already on the table; only cards with new keys fly in.
    val id = v.table.id
    // Keyed by table id, so switching tables starts a new seen set.
    val seen = remember(id) { HashSet<String>() }
    val primed = remember(id) { mutableStateOf(false) }
    val hand = v.myHand
    // Equal cards in hand get distinct keys by counting earlier copies, so two equal cards get
    // "#0" and "#1" and are never mistaken for one.
    val handKeys = hand.mapIndexed { i, c -> "h:" + c + "#" + hand.take(i).count { it == c } }
    val nowKeys = (0 until n).flatMap { i -> rowOf(plate, v, i).indices.map { k -> keyOf(plate, s21, shownSet, i, k) } } + handKeys
    // On the first composition for a table, every card already shown is marked seen, so opening a
    // table animates nothing.
    if (!primed.value) { seen.addAll(nowKeys); primed.value = true }
    val fresh = nowKeys.filter { it !in seen }.toSet()
    // Keys are recorded only after the frame commits, so cards new in this frame stay in fresh
    // while it renders.
    SideEffect { seen.addAll(nowKeys) }

    TableShell(s, b.style, b.dark, b.felt, if (lay.logo) v.kind.title else null)

    if (!v.atStart || v.over) {
        repeat(3) { i ->
            TableCard(CardFace.Back(b.common), s.d(lay.deckW), Modifier
                .around(s, lay.deck.x - i * 1.2f, lay.deck.y - i * 1.6f, lay.deckW, lay.deckW * 1.4f)
                .graphicsLayer { rotationZ = 2.4f })
        }
        if (lay.deckChip) FeltChip(s, "сет ${if (plate != null) s21.sets.size else v.setNo}", Modifier.at(s, lay.deck.x - 30f, lay.deck.y + lay.deckW * .72f + 6f))
    }

    val spots = buildMap<Int, Spot21> {
        if (me != null) put(me, lay.me)
        others.forEachIndexed { i, o -> lay.others.getOrNull(i)?.let { put(o, it) } }
    }
    val handCenter = Offset(206f, lay.handY)
    spots.forEach { (i, spot) ->
        val row = rowOf(plate, v, i)
        val rowDim = dimAll || (v.bust(i) && plate == null)
        for (k in row.size until 9) {
            // This slot is left empty because the dashed drop target below is drawn there; this
            // condition must match the one on that block.
            if (me == i && k == row.size && plate == null && v.myTurn && !v.playedThisTurn && hand.isNotEmpty()) continue
            val c = spot.cardAt(k); EmptySlot(s, c.x, c.y, spot.rw)
        }
        if (me == i && plate == null && v.myTurn && !v.playedThisTurn && hand.isNotEmpty() && row.size < 9) {
            val c = spot.cardAt(row.size)
            Box(Modifier.at(s, c.x, c.y).size(s.d(spot.rw), s.d(spot.rw * 1.4f)).dashed(Color(0xFFF2C14E), s.d(spot.rw * .1f), s.d(2f), Color(0xFFF2C14E).copy(.16f)))
        }
        row.forEachIndexed { k, c ->
            val t = spot.cardAt(k)
            val key = keyOf(plate, s21, shownSet, i, k)
            // Main cards fly from the deck, other players' cards from their fan or face, and the
            // local player's cards from the hand.
            val from = when {
                c.main != null -> Offset(lay.deck.x - spot.rw / 2, lay.deck.y - spot.rw * .7f)
                me != i -> (spot.fan ?: spot.face).let { f -> Offset(f.x - spot.rw / 2, f.y - spot.rw * .7f) }
                else -> Offset(handCenter.x - spot.rw / 2, handCenter.y - spot.rw * .7f)
            }
            val tilt = TILTS[k % TILTS.size]
            val face = if (c.main != null) CardFace.Main(c.main!!) else CardFace.Side(c.side!!, b.deckOf(i), signOf(c))
            val glow = plate == null && v.turn != null && i == v.turn && k == row.lastIndex && c.main != null
            Flying(s, key, key in fresh, from, t, spot.rw, tilt, still, if (c.main != null) 320 else 300) { fm ->
                TableCard(face, s.d(spot.rw), fm, glow, rowDim)
            }
        }
        val sVal = plate?.totals?.getOrNull(i) ?: v.total(i)
        // On the results plate, any total above 20 counts as a bust.
        val sOver = plate != null && sVal > 20
        val sum = when {
            plate != null -> if (sOver) TableView.Sum.Red else if (sVal == 20) TableView.Sum.Gold else TableView.Sum.Stood
            else -> v.sumOf(i)
        }
        val lab = if (plate != null) (if (sOver) "перебор" else null) else v.sumLabel(i)
        // Sets to win is passed only when more than two players are seated.
        Total21(s, spot.tot, spot.totSize, sVal, sum, lab, me == i, true, v.score(i), if (v.n > 2) v.setsToWin else 0)
    }

    others.forEachIndexed { i, o -> lay.others.getOrNull(i)?.let { Seat21(b, s, o, it) } }

    if (v.atStart && !v.over && me != null) {
        // An empty hand shows 10; otherwise the count is the own deck size less the hand, with 10
        // when there is no deck.
        val left = if (hand.isEmpty()) 10 else (v.table.ownDeck(me)?.size ?: 10) - hand.size
        repeat(4) { i -> TableCard(CardFace.Back(b.deckOf(me)), s.d(44f), Modifier.around(s, 92f - i * 1.2f, 330f - i * 1.6f, 44f, 44f * 1.4f).graphicsLayer { rotationZ = 2.4f }) }
        FeltChip(s, "набор · $left", Modifier.at(s, 62f, 370f))
        MiddlePlate(s, 212f, 300f) { LogoFelt(s) }
    }

    if (me != null) Hand21(b, s, lay, hand, handKeys, fresh, still, onPlay)

}
