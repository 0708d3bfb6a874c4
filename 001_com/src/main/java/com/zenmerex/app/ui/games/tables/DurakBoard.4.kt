package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.tapClickable

import kotlin.math.min

// Rotations (attack card, defence card) cycled over the pairs on the table.
private val PAIR_TURNS = listOf(-1.6f to 1.3f, 1.5f to -1.7f, -0.6f to -1.1f)

// Draws the Durak table: deck and trump, discard pile, seats, the cards in play, drop slots and the own hand.
@Composable
fun BoxScope.DurakBoard(b: BoardD, s: Stage, onAct: (String) -> Unit) {
    val v = b.v
    // Nothing is drawn at all when the view carries no Durak state.
    val d = v.dk ?: return
    val me = v.me
    val lay = remember(v.n) { layoutD(v.n) }
    val still = reduceMotion()

    val others = v.others
    val common = b.common

    TableShell(s, b.style, b.dark, b.felt, if (lay.logo && b.style != TableStyle.Lamp) v.kind.title else null)

    // Deck with the trump card under it and the stock counter.
    if (v.stock > 0 || (v.trumpCard != null && !v.over)) {
        // The trump lies turned 90° under the deck only while stock remains; once the stock is
        // empty the trump is no longer drawn here.
        v.trumpCard?.takeIf { v.stock > 0 }?.let { tc ->
            TableCard(
                CardFace.Play(tc, common), s.d(lay.deckW),
                Modifier.around(s, lay.deck.x + lay.deckW * 0.34f, lay.deck.y + lay.deckW * 0.05f, lay.deckW, lay.deckW * 1.4f)
                    .graphicsLayer { rotationZ = 90f },
            )
        }
        // One stock card is the trump shown face up, so at most three backs stand for the rest:
        // stock 1 gives no backs, stock 2 gives one, stock 10 gives three.
        for (i in 0 until min(3, (v.stock - 1).coerceAtLeast(0))) {
            TableCard(
                CardFace.Back(common), s.d(lay.deckW),
                Modifier.around(s, lay.deck.x - i * 1.2f, lay.deck.y - i * 1.6f, lay.deckW, lay.deckW * 1.4f)
                    .graphicsLayer { rotationZ = -3f },
            )
        }
        if (v.stock > 0) {
            Row(
                Modifier.at(s, lay.deck.x - 22f, lay.deck.y + lay.deckW * 0.72f + 8f)
                    .clip(RoundedCornerShape(s.d(13f)))
                    .background(Color.Black.copy(alpha = 0.42f))
                    .padding(horizontal = s.d(10f), vertical = s.d(4f))
                    .semantics(mergeDescendants = true) { contentDescription = "${v.stock}" },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Style, null, Modifier.size(s.d(15f)), Color.White)
                AppText(" ${v.stock}", color = Color.White, fontSize = s.sp(13f), fontWeight = FontWeight.Bold)
            }
        }
    }

    if (v.beaten > 0) {
        listOf(Triple(-4f, 2f, -16f), Triple(3f, -2f, 11f), Triple(0f, 0f, -3f)).forEach { (dx, dy, r) ->
            TableCard(
                CardFace.Back(common), s.d(lay.bitoW),
                Modifier.around(s, lay.bito.x + dx, lay.bito.y + dy, lay.bitoW, lay.bitoW * 1.4f)
                    .graphicsLayer { rotationZ = r },
            )
        }
        FeltChip(s, "бито", Modifier.at(s, lay.bito.x - 22f, lay.bito.y + lay.bitoW * 0.72f + 8f))
    }

    // Seat index -> its place on the table.
    val spots = buildMap { others.forEachIndexed { k, i -> lay.others.getOrNull(k)?.let { put(i, it) } } }

    // Opponents beyond the layout's spot count get no place and are not drawn.
    spots.forEach { (i, spot) ->
        val seat = v.seat(i)
        val turn = v.turn == i
        val dm = durakMood(v, i)
        SeatFace(
            s, b.style, b.dark, spot.face, spot.size, v.nameOf(i), b.packOf(i), seat.human, v.cardsOf(i),
            if (turn) b.timer ?: 1f else null, dm.first, dm.second,
            person = seat.person, isYou = me != null && i == me,
        )
        if (v.cardsOf(i) > 0) BackFan(s, spot.fan.x, spot.fan.y, spot.fanW, v.cardsOf(i), b.deckOf(i), spot.fanAngle, if (spot.fanAngle == 0f) 7f else 5.5f)
        // Plain replies need b.replies; lines with a kind need b.phrases.
        val say = seatLine(v, i, b.now)?.takeIf { (it.kind == null && b.replies) || (it.kind != null && b.phrases) }
        if (say != null) {
            if (say.kind == "emoji") EmojiPop(s, say, Offset(spot.face.x + spot.size / 2 + 22f, spot.face.y - spot.size / 2 + 6f))
            else SeatBubble(s, say.text, spot.bubble, spot.bubbleRight, b.dark && b.style != TableStyle.Casino)
        }
        val seatState = LocalSeatState.current(i)
        // A dropped seat takes precedence over away, and the state badge shows only when no text
        // bubble occupies the spot.
        if (seat.dropped != null) DroppedSeat(s, spot.face, spot.size)
        else if (seatState == SeatState.Away) AwaySeat(s, spot.face, spot.size, b.onAway?.let { { it(i) } }, v.nameOf(i))
        else if (say == null || say.kind == "emoji") seatState?.let { SeatStateAt(s, it, spot.bubble, spot.bubbleRight) }
    }

    // Cards picked in the hand; dropped when they can no longer be played.
    var selected by remember(v.table.id) { mutableStateOf(emptyList<String>()) }
    val hand = v.myCards
    // Runs when the turn flips or the log grows, dropping picked cards that are no longer
    // playable.
    LaunchedEffect(v.myTurn, v.table.log.size) {
        selected = selected.filter { it in v.playable }
    }
    val phase = if (v.myTurn) v.phase else null

    // Sends an action and clears the selection.
    fun play(action: String) {
        onAct(action)
        selected = emptyList()
    }

    // Keys already on the board when the table was first shown don't fly in; later ones do.
    val seen = remember(v.table.id) { HashSet<String>() }
    var primed by remember(v.table.id) { mutableStateOf(false) }
    // Keys carry the bout number as well as the pair index, so pair 0 of a new bout is a new key
    // even though the index repeats.
    val tableKeys = d.table.flatMapIndexed { k, p -> listOfNotNull("t:${d.bout}:$k:a", p.d?.let { "t:${d.bout}:$k:d" }) }
    val handKeys = hand.map { "h:$it" }
    // The first composition for a table marks everything already present as seen, so opening a
    // game in progress animates nothing.
    if (!primed) { seen.addAll(tableKeys + handKeys); primed = true }
    // This is computed before the SideEffect below adds the current keys, so a key counts as fresh
    // only in the composition where it first appears.
    val fresh = (tableKeys + handKeys).filter { it !in seen }.toSet()
    SideEffect { seen.addAll(tableKeys + handKeys) }

    val places = pairPlaces(d.table.size, lay.pairs, lay.pairW, lay.pairGap)
    val pw = lay.pairW
    val handC = Offset(206f, lay.handY)
    // An attack card flies from the last seat recorded in the log; with none it comes from the
    // deck.
    val lastActor = v.table.log.lastOrNull { it.s != null }?.s

    // Where a card flies in from: the own hand, an opponent's seat, or the deck.
    fun fromOf(seat: Int?): Offset = when {
        seat == null -> lay.deck
        seat == me -> handC
        else -> spots[seat]?.face ?: lay.deck
    }

    d.table.forEachIndexed { k, p ->
        val at = places[k]
        val (ra, rd) = PAIR_TURNS[k % PAIR_TURNS.size]
        val aKey = "t:${d.bout}:$k:a"
        // Positions are top-left corners: a card is pw wide and 1.4·pw tall, so the centre minus
        // (pw/2, 0.7·pw) gives the corner.
        Flying(s, aKey, aKey in fresh, fromOf(lastActor) - Offset(pw / 2, pw * 0.7f), at - Offset(pw / 2, pw * 0.7f), pw, ra, still, 320) { m ->
            TableCard(CardFace.Play(p.a, b.common), s.d(pw), m)
        }
        // The defence card overlaps the attack card, shifted by 22% and 26% of the card width.
        val dAt = at + Offset(pw * 0.22f, pw * 0.26f)
        if (p.d != null) {
            val dKey = "t:${d.bout}:$k:d"
            Flying(s, dKey, dKey in fresh, fromOf(v.defender) - Offset(pw / 2, pw * 0.7f), dAt - Offset(pw / 2, pw * 0.7f), pw, rd, still, 320) { m ->
                p.d?.let { TableCard(CardFace.Play(it, b.common), s.d(pw), m) }
            }
        } else if (phase == "defend" && selected.size == 1 && k in v.beatTargets(selected[0])) {
            // Shown only in the defend phase, with exactly one picked card, when that card can
            // beat this pair's attack.
            val card = selected[0]
            Box(
                Modifier.around(s, dAt.x, dAt.y, pw, pw * 1.4f).graphicsLayer { rotationZ = rd }
                    .dashed(Color(0xFFF2C14E), s.d(pw * 0.1f), s.d(2f), Color(0xFFF2C14E).copy(alpha = 0.16f))
                    .tapClickable(label = "Покрыть") { play("cover:${p.a}:$card") }
                    .semantics { contentDescription = "${p.a} / $card" },
            )
        }
    }

    // Transfer slot past the last pair.
    if (phase == "defend" && selected.isNotEmpty() && selected.all { v.canTransfer(it) } && places.isNotEmpty()) {
        // Shown only when every picked card can transfer and at least one pair is on the table; it
        // sits 1.25 card widths right of the last pair.
        val last = places.last()
        val tx = last.x + pw * 1.25f
        Box(
            Modifier.around(s, tx, last.y, pw, pw * 1.4f)
                .dashed(Color(0xFF7FD3FF), s.d(pw * 0.1f), s.d(2f), Color(0xFF7FD3FF).copy(alpha = 0.16f))
                .tapClickable(label = "Перевести") { if (selected.isNotEmpty()) play("transfer:${selected.joinToString("+")}") }
                .semantics { contentDescription = "${v.phase}" },
        )
        Row(
            Modifier.at(s, tx - 46f, last.y + pw * 0.7f + 8f)
                .clip(RoundedCornerShape(s.d(13f)))
                .background(Color(0xFF0A3C5A).copy(alpha = 0.6f))
                .padding(horizontal = s.d(10f), vertical = s.d(4f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Rounded.Redo, null, Modifier.size(s.d(16f)), Color(0xFFBFE9FF))
            AppText(" перевод", color = Color(0xFFBFE9FF), fontSize = s.sp(13f), fontWeight = FontWeight.Bold)
        }
    }
    // Slot for the next attack or throw-in.
    if ((phase == "lead" || phase == "throw") && selected.isNotEmpty()) {
        // Lays out one pair more than is on the table and takes the last place, which is where the
        // new card will land.
        val next = pairPlaces(d.table.size + 1, lay.pairs, pw, lay.pairGap).last()
        val kind = if (phase == "lead") "attack" else "throw"
        Box(
            Modifier.around(s, next.x, next.y, pw, pw * 1.4f)
                .dashed(Color.White.copy(alpha = 0.75f), s.d(pw * 0.1f), s.d(2f), Color.White.copy(alpha = 0.1f))
                .tapClickable(label = if (phase == "lead") "Зайти" else "Подкинуть") { play("$kind:${selected.joinToString("+")}") }
                .semantics { contentDescription = "$phase ${selected.joinToString()}" },
        )
    }

    BoutGone(s, v, lay, places, spots, still, common, b)

    // Own hand, fanned out; picked cards are lifted.
    if (me != null) {
        val n = hand.size
        // The gap is capped so the fan spans at most 388 units: with handW 60 and 9 cards the gap
        // is at most 328 / 8 = 41.
        val spread = if (n > 1) min(lay.spread, (388f - lay.handW) / (n - 1)) else lay.spread
        val w = lay.handW
        hand.forEachIndexed { i, c ->
            val k = i - (n - 1) / 2f
            val x = 206f + k * spread
            val lifted = c in selected
            // The arc drops by k²·2.2, capped at 30: k = 2 gives 8.8, k = 4 would give 35.2 and is
            // capped. Picked cards rise by 24.
            val y = lay.handY + min(k * k * 2.2f, 30f) - (if (lifted) 24f else 0f)
            val canPlay = phase != null && c in v.playable
            // Cards are dimmed only on the own turn; outside it the hand stays fully opaque.
            val dim = v.myTurn && !canPlay
            val key = "h:$c"
            // 70 × (i % 6) grows with hand position and wraps every six cards: 0, 70, …, 350, then
            // 0 again.
            Flying(s, key, key in fresh, lay.deck - Offset(w / 2, w * 0.7f), Offset(x - w / 2, y - w * 0.7f), w, k * 4.2f, still, 260, 70 * (i % 6)) { m ->
                TableCard(
                    CardFace.Play(c, b.common), s.d(w),
                    m.graphicsLayer { alpha = if (dim) 0.55f else 1f }
                        .tapClickable(enabled = canPlay, label = c) { selected = if (lifted) selected - c else selected + c },
                )
            }
        }
    }
}
