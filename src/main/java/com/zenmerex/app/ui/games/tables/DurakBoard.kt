package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset
import com.zenmerex.app.core.games.tables.Durak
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.tapClickable
import kotlin.math.min
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.PersonOff
import kotlin.math.max
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.foundation.border
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableView
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Позиции карт в блоке. До двух карт — один ряд по центру; три — две сверху и одна снизу;
 * больше — три в верхнем ряду, остальные в нижнем.
 * @param k число карт в блоке, @param c центр блока, @param w ширина карты, @param gap шаг в ряду.
 */
fun pairPlaces(k: Int, c: Offset, w: Float, gap: Float): List<Offset> {
    // With w=100, rg≈165.2, so the rows sit at c.y ∓ 82.6.
    val rg = w * 1.4f * 1.18f // шаг между рядами — высота карты с зазором
    return when {
        // k of zero or less gives an empty list; k=2 places the cards at c.x ∓ gap/2.
        k <= 2 -> List(k) { i -> Offset(c.x + (i - (k - 1) / 2f) * gap, c.y) }
        k == 3 -> listOf(
            Offset(c.x - gap * 0.55f, c.y - rg / 2),
            Offset(c.x + gap * 0.55f, c.y - rg / 2),
            Offset(c.x,               c.y + rg / 2)
        )
        else -> {
            // 3 карты в верхнем ряду, остальные — в нижнем, по центру
            val top    = List(3) { i -> Offset(c.x + (i - 1) * gap,              c.y - rg / 2) }
            // Bottom row is centred on c.x: with k=5 its two cards sit at c.x ∓ gap/2, and with
            // k=6 its three at −gap, 0, +gap.
            val bottom = List(k - 3) { i -> Offset(c.x + (i - (k - 4) / 2f) * gap, c.y + rg / 2) }
            top + bottom
        }
    }
}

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
                    .tapClickable(label = "Покрыть") { play("beat:${p.a}/$card") }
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

/**
 * Маркер выбывшего игрока у места за столом: полупрозрачный круглый фон и плашка «не играет».
 */
@Composable
private fun BoxScope.DroppedSeat(s: Stage, face: Offset, size: Float) {
    // подложка seat'а-круга (полупрозрачный тёмный круг), под ней — статус-pill
    Box(Modifier.around(s, face.x, face.y, size + 6f, size + 6f)
        .clip(CircleShape)
        .background(Color(0xFF101014).copy(alpha = .62f)))
    // The 120-wide box starts 60 left of face.x so the pill centres under the seat; near the left
    // edge the start is held at 4, e.g. face.x = 30 gives 4, shifting the pill right of centre.
    Box(Modifier.at(s, max(4f, face.x - 60f), face.y + size / 2 + 40f)
        .width(s.d(120f)),
        contentAlignment = Alignment.Center) {
        // Placed after the circle, so the pill draws on top of it.
        StatusPill(s, "не играет", Icons.Outlined.PersonOff, color = Color.White.copy(alpha = .8f))
    }
}

// Marker for a seat whose player is offline: a dimmed face, a cloud-off badge and a status pill.
@Composable
private fun BoxScope.AwaySeat(s: Stage, face: Offset, size: Float, onTap: (() -> Unit)? = null, name: String = "") {
    // The dimming disc is 6 larger than the face so it covers the face's rim. Taps and the spoken
    // name are attached only when onTap is given, so a passive seat gets neither.
    Box(Modifier.around(s, face.x, face.y, size + 6f, size + 6f).clip(CircleShape).background(Color(0xFF101014).copy(alpha = 0.62f)).then(if (onTap != null) Modifier.clickable(onClickLabel = "Что делать с местом", onClick = onTap).semantics { contentDescription = name } else Modifier))
    // The badge sits at the face's upper-right edge. The 2.5 padding leaves a dark ring around the
    // grey disc, and the icon has no description because it only decorates.
    Box(Modifier.around(s, face.x + size / 2f - 4f, face.y - size / 2f + 6f, 29f, 29f).clip(CircleShape).background(Color(0xFF17161B)).padding(s.d(2.5f)).clip(CircleShape).background(Color(0xFF6E6D7C)), contentAlignment = Alignment.Center) { Icon(Icons.Outlined.CloudOff, contentDescription = null, modifier = Modifier.size(s.d(15f)), tint = Color.White) }
    // The pill starts 60 left of face.x, centring the 120-wide box, and is clamped to 4 so it
    // stays on screen: face.x = 40 gives 4, not -20.
    Box(Modifier.at(s, max(4f, face.x - 60f), face.y + size / 2f + 40f).width(s.d(120f)), contentAlignment = Alignment.Center) { StatusPill(s, "не в сети", Icons.Outlined.CloudOff, color = Color.White.copy(alpha = 0.8f)) }
}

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
        TableCard(CardFace.Play(c, me?.let(b.deckOf) ?: b.common), s.d(w), dim = dim, lifted = lifted)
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
) = setGone(gone, BoutGoneGone(cards, to, beaten, d.bout, faces, back))

/**
 * Snapshots the table as it stood, with each card's screen place and the defender, keyed by bout,
 * so the record outlasts the table being cleared within that bout.
 */
private fun boutGoneUpdateLast(d: Durak.State, places: List<Offset>, last: MutableState<BoutGoneLast?>) {
    // Пустой стол того же кона уже записан — снимок не затираем.
    if (d.table.isEmpty() && boutLast(last)?.first == d.bout) return
    // Every new non-empty table of the same bout replaces the previous snapshot.
    setBoutLast(last, BoutGoneLast(d.bout, d.table, places, d.defender))
}

/** Cards leaving the table, where they head and how they are drawn. */
private class BoutGoneGone(
    val cards: List<String>,
    val to: Offset,
    val beaten: Boolean,
    val at: Int,
    val faces: Map<String, CardFace>,
    val back: DeckArt,
)

/** The table of a bout as it stood: bout, pairs, their places and the defender. */
private data class BoutGoneLast(val first: Int, val second: List<Durak.Pair>, val third: List<Offset>, val defender: Int?)

/** Seat box sizes of the ring layout, as fractions of the table zone: a guest's and the own one. */
private object dBoard { object size { const val herald = 0.16f; const val me = 0.22f } }

/** One pick of the hand with a single selected card: taps as [onHandCardTapped] does. */
private fun playCard(lifted: Boolean, phase: String, v: TableView, c: String, d: Durak.State,
    selected: MutableState<String?>, onAct: (String) -> Unit) {
    val list = mutableStateOf(listOfNotNull(selected.value))
    onHandCardTapped(lifted, phase, v, c, d, list, onAct)
    selected.value = list.value.lastOrNull()
}

// Builds the board layout for the given player count, placing the seats and their spots.
fun layoutD(n: Int): LayoutD {
  val top = SpotD(Offset(206f, 22f), 58f, Offset(206f, 100f), 22f, 0f, Offset(252f, 4f))
  // Values of 0 and 1 also land here and get one spot. From 2 to 6, the spot count is n - 1.
  if (n <= 2) {
    val left = listOf(SpotD(Offset(206f, 22f), 58f, Offset(206f, 100f), 24f, 0f, Offset(252f, 4f)))
    return LayoutD(
      spots = left,
      deckOrigin = Offset(100f, 180f), deckBase = 50f,
      trumpOrigin = Offset(314f, 180f), trumpSize = 48f,
      playFocus = Offset(206f, 382f), playRx = 62f, playRy = 124f,
      playW = 684f, cardSize = 74f, carry = 42f,
      compactHand = true,
    )
  }
  if (n <= 4) {
    val left = SpotD(Offset(46f, 332f), 58f, Offset(84f, 324f), 22f, 90f, Offset(12f, 248f))
    val right = SpotD(Offset(366f, 332f), 58f, Offset(328f, 324f), 22f, -90f, Offset(400f, 248f), bubbleOnLeft = true)
    // At 3 the top spot is left out, so the two side spots face each other.
    val spots = if (n == 3) listOf(left, right) else listOf(left, top, right)
    return LayoutD(
      spots = spots,
      deckOrigin = Offset(100f, 166f), deckBase = 48f,
      trumpOrigin = Offset(314f, 166f), trumpSize = 46f,
      playFocus = Offset(206f, 384f), playRx = 56f, playRy = 112f,
      playW = 682f, cardSize = 74f, carry = 40f,
      compactHand = true,
    )
  }
  val tim = SpotD(Offset(46f, 412f), 52f, Offset(86f, 406f), 20f, 90f, Offset(88f, 468f))
  val milena = SpotD(Offset(54f, 174f), 52f, Offset(94f, 168f), 20f, 90f, Offset(12f, 96f))
  val olya = SpotD(Offset(206f, 22f), 52f, Offset(206f, 98f), 20f, 0f, Offset(252f, 4f))
  val mandarin = SpotD(Offset(358f, 174f), 52f, Offset(318f, 168f), 20f, -90f, Offset(400f, 96f), bubbleOnLeft = true)
  val lira = SpotD(Offset(366f, 412f), 52f, Offset(326f, 406f), 20f, -90f, Offset(400f, 468f), bubbleOnLeft = true)
  // With n == 5 the top-centre spot (olya) is dropped, so the four remaining spots stay mirrored
  // left and right. Any n of 6 or more still gets five spots.
  val spots = when (n) {
    5 -> listOf(tim, milena, mandarin, lira)
    else -> listOf(tim, milena, olya, mandarin, lira)
  }
  // Only this layout sets compactHand to false.
  return LayoutD(
    spots = spots,
    deckOrigin = Offset(150f, 246f), deckBase = 40f,
    trumpOrigin = Offset(270f, 246f), trumpSize = 38f,
    playFocus = Offset(206f, 382f), playRx = 54f, playRy = 104f,
    playW = 684f, cardSize = 72f, carry = 40f,
    compactHand = false,
  )
}

/** Подсветка своего хода: золотая рамка плашке — только «мой ход», чтобы не спутать с чужим. */
private val MyTurn = Color(0xFFF2C542)

/** Игральная карта, пришедшая из настоящей колоды переданного стола — sprite-колода конкретного гостя
 *  (подложка + спираль + serif). */
@Composable
private fun DurakCard(
    cardId: String?,
    width: Float = 46f,
    faceDown: Boolean = false,
    ghost: Boolean = false,
    pulse: Boolean = false,
    onClick: (() -> Unit)? = null,
    deck: DeckArt,
    modifier: Modifier = Modifier,
) = TableCard(if (faceDown || cardId == null) CardFace.Back(deck) else CardFace.Play(cardId, deck), width.dp,
    modifier.graphicsLayer { alpha = if (ghost) 0.4f else 1f }.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier), lifted = pulse)

private data class Bounds(val mx: Float, val my: Float, val sw: Float, val sh: Float)

/** Позиции мест относительно зоны стола (гость сверху, «я» у нижнего края). */
private fun seatBounds(my: Int, n: Int, birds: List<Int>?, w: Float, h: Float): List<Bounds> {
    // Свой короб — под размер табло: гость короче, «я» выше.
    val di = dBoard.size.herald
    val me = dBoard.size.me
    fun seat(mx: Float, my0: Float, topSeat: Boolean) =
        (w * di).coerceAtMost(8.dp.value)
    // A null birds list counts as zero.
    val nBirds = birds?.size ?: 0

    // Nearly-full ring fallback: four stable angles plus up to three free slots inside the ellipse.
    fun denseRing(): List<Bounds> {
        val opp = n - 1
        val rx = 0.33f
        val ry = 0.18f
        val cy = 0.28f
        fun pos(i: Int) = listOf(
            0.50f to 0.83f,
            0.13f to cy, 0.50f to 0.15f, 0.87f to cy,
            0.35f to 0.15f, 0.65f to 0.15f, 0.14f to 0.55f,
        ).getOrElse(i) { 0.36f to 0.15f }
        return List(n) { i ->
            val (x, y) = if (i == 0) 0.50f to 0.83f else pos(((i - 1) + opp) % opp)
            Bounds(w * x, h * y, seat(w * x, h * y, i != 0), me)
        }
    }

    return when {
        n == 1 -> listOf(Bounds(w * 0.50f, h * 0.83f, seat(w * 0.50f, h * 0.83f, false), me))
        n <= 3 -> {
            // When birds are present, the opponent seats move up from 0.28 to 0.16.
            val cy = if (nBirds > 0) 0.16f else 0.28f
            val rx = 0.31f
            val ry = 0.18f
            val ang = listOf(
                Triple(0.50f, 0.83f, 0.5f * Math.PI),  // я — нижний центр
                Triple(0.13f, cy, Math.PI),            // лево-верх
                Triple(0.87f, cy, 0.0),                // право-верх
            )
            (0 until n).map { i ->
                val (ax, ay, a) = ang[i]
                Bounds(w * ax, h * ay, seat(w * ax, h * ay, false), me)
            }
        }
        else -> {
            // Кольцо по эллипсу: «я» снизу, оппоненты по дуге сверху, по часовой от левого-верха.
            val opp = n - 1
            val cx = 0.50f
            val cy = 0.44f
            val rx = 0.33f
            val ry = 0.22f
            // n-1 оппонентов равномерно на дуге π..2π, с краёв слегка внутрь под бока стола
            (0 until n).map { i ->
                val (ax, ay) = if (i == 0) {
                    // In the ring layout the own seat sits at 0.78, higher than the 0.83 used for
                    // one to three seats.
                    cx to 0.78f
                } else {
                    val t = (i - 1).toFloat() / opp
                    // For n=4 (opp=3) this gives 7π/6, 3π/2 and 11π/6: x≈0.21, 0.50 and 0.79. sin
                    // is negative on π..2π, so every opponent sits above cy, with the middle one
                    // highest at y=0.22. The 0.5/opp offset keeps the ends off the exact sides.
                    val a = Math.PI + (Math.PI * (t + 0.5f / opp))
                    (cx + rx * cos(a).toFloat()) to (cy + ry * sin(a).toFloat())
                }
                Bounds(w * ax, h * ay, seat(w * ax, h * ay, i != 0), me)
            }
        }
    }
}

private class DeckAction(
    val deck: DeckArt,
    val pulse: Boolean,
    val click: (() -> Unit)?,
)

/** Колода, из которой пришла карта: место последнего хода в логе, где она была сыграна или побита;
 *  иначе — атакующий или защищающийся. */
private fun deckOfCard(v: TableView, card: String, b: BoardD, attack: Boolean): DeckArt {
    /**
     * The latest matching log entry wins. Entries with a null or negative seat never count.
     */
    val by = v.table.log.lastOrNull { e ->
        val s = e.s ?: return@lastOrNull false
        when (val a = e.a?.let { Durak.read(it) }) {
            is Durak.Action.Cards -> s >= 0 && card in a.cards
            is Durak.Action.Beat -> s >= 0 && a.pairs.any { it.second == card }
            else -> false
        }
    }?.s
    /**
     * With no log match the attacker or defender is used, and seat 0 if that is null too.
     */
    return b.deckOf(by ?: if (attack) v.attacker ?: 0 else v.defender ?: 0)
}

/**
 * Branch order matters. A loser stays sad even though the game is over, and a finished or out seat
 * never shows Thinking.
 */
private fun durakMood(v: TableView, i: Int): Pair<AssistantAvatars.Mood, String?> = when {
    // проигравший опечален
    v.over && i in v.result?.losers.orEmpty() ->
        AssistantAvatars.Mood.Neutral to "sad"
    // игра окончена или место уже вышло — happy
    v.over || i in v.outSeats ->
        AssistantAvatars.Mood.Happy to null
    // защищающийся на своём ходу думает
    v.turn == i && v.phase == "defend" ->
        AssistantAvatars.Mood.Thinking to null
    // ≥9 карт на руке — замешательство
    v.cardsOf(i) >= 9 ->
        AssistantAvatars.Mood.Neutral to "surprised"
    // обычное состояние: спокойный Neutral
    else -> AssistantAvatars.Mood.Neutral to null
}

@Composable
private fun BoxScope.BoutGone(s: Stage, v: TableView, lay: LayoutD,
    places: List<Offset>, spots: Map<Int, SpotD>, still: Boolean, common: DeckArt, b: BoardD) {
    // As a data class, two Last values compare equal field by field, including their lists.
    data class Last(val first: Int, val second: List<Durak.Pair>, val third: List<Offset>, val defender: Int)
    // Cards leaving the table, where they head and how they are drawn.
    data class Gone(val at: Int, val beaten: Boolean, val cards: List<Pair<String, Offset>>, val to: Offset, val faces: Map<String, DeckArt>, val back: DeckArt)

    val d = v.dk ?: return
    val id = v.table.id
    var last by remember(id) { mutableStateOf<Last?>(null) }
    var gone by remember(id) { mutableStateOf<Gone?>(null) }
    val beatenNow = v.beaten

    // стол опустел после прошлого хода: карты боя улетают в бито или к взявшему
    val prev = last
    // Fires once per bout end: the previous snapshot is from the bout just before, it held cards,
    // and the table is now empty. The gone.at check stops a repeat for the same bout.
    if (prev != null && prev.first == d.bout - 1 && prev.second.isNotEmpty() && d.table.isEmpty()
        && gone?.at != d.bout && !still) {
        val drop = v.seat(prev.defender).dropped != null
        // Counted as beaten only if v.beaten is positive and either the defender dropped or every
        // pair was covered. Otherwise the cards go to the defender.
        val beaten = beatenNow > 0 && (drop || prev.second.all { it.d != null })
        val taker = prev.defender.takeIf { !beaten }
        val to = if (beaten) lay.bito
            else taker?.let { t -> if (t == v.me) Offset(206f, lay.handY) else spots[t]?.face } ?: lay.bito
        val cards = prev.second.flatMapIndexed { k, p ->
            val a = Pair(p.a, prev.third[k])
            // A covering card sits offset from its attack card. With pairW 100 that is (22, 26).
            val c = p.d?.let { Pair(it, prev.third[k] + Offset(lay.pairW * 0.22f, lay.pairW * 0.26f)) }
            listOfNotNull(a, c)
        }
        val faces = prev.second.flatMap { p -> listOfNotNull(Pair(p.a, deckOfCard(v, p.a, b, true)),
            p.d?.let { Pair(it, deckOfCard(v, it, b, false)) }) }.toMap()
        val back = taker?.let { b.deckOf(it) } ?: common
        // The state write is deferred until composition is applied.
        SideEffect { gone = Gone(d.bout, beaten, cards, to, faces, back) }
    }
    // запоминаем стол текущего хода, чтобы на следующем ходу увидеть окончание боя
    SideEffect { last = Last(d.bout, d.table, places, d.defender) }

    val g = gone ?: return
    // Keyed on g, so each new Gone starts from 0.
    val p = remember(g) { Animatable(0f) }
    LaunchedEffect(g) {
        // A beaten bout takes 360 ms of flight plus a 700 ms hold with the label shown. A taken
        // bout takes 420 ms.
        p.animateTo(1f, tween(durationMillis = if (g.beaten) 360 else 420, easing = FastOutSlowInEasing))
        if (g.beaten) delay(700)
        gone = null
    }
    val density = LocalDensity.current
    val w = lay.pairW
    g.cards.forEach { (c, from) ->
        Box(Modifier.offset {
            val at = lerp(from, g.to, p.value)
            with(density) { IntOffset(s.d(at.x).roundToPx(), s.d(at.y).roundToPx()) }
        }
            .size(s.d(w), s.d(w * 1.4f))
            .graphicsLayer { val pp = p.value; scaleX = 1f - 0.4f * pp; scaleY = scaleX }) {
            // рубашкой вверх карта переворачивается на середине полёта (в бито — раньше)
            val back = if (g.beaten) p.value > 0.25f else p.value > 0.5f
            TableCard(if (back) CardFace.Back(g.back) else CardFace.Play(c, g.faces[c] ?: common), s.d(w))
        }
    }
    // надпись «Бито» над рядом пар, пока карты улетают
    if (g.beaten) Box(Modifier.at(s, 166f, lay.pairs.y - 18f).width(s.d(80f)), contentAlignment = Alignment.Center) { FeltChip(s, "Бито") }
}

private inline fun selectedCards(selected: MutableState<List<String>>): List<String> = selected.value

private inline fun setSelectedCards(selected: MutableState<List<String>>, list: List<String>) { selected.value = list }

private fun play(onAct: (String) -> Unit, selected: MutableState<List<String>>, id: String) {
    // The selection is cleared before onAct runs, so the callback always sees an empty selection.
    setSelectedCards(selected, emptyList())
    onAct(id)
}

private inline fun isPrimed(primed: MutableState<Boolean>): Boolean = primed.value

private inline fun setPrimed(primed: MutableState<Boolean>, v: Boolean) { primed.value = v }

/** Откуда вылетает карта: null — с колоды, моё место — из руки, иначе с лица места игрока
 * (а если места нет — с колоды). */
private fun fromOf(lay: LayoutD, me: Int?, handC: Offset, spots: Map<Int, SpotD>, seat: Int?): Offset =
    when {
        seat == null -> lay.deck
        // Our own seat animates from the hand centre, even when spots has an entry for it.
        me != null && seat == me -> handC
        else -> spots[seat]?.face ?: lay.deck
    }

private inline fun <T> boutLast(last: MutableState<T>): T = last.value

private inline fun <T> setBoutLast(last: MutableState<T>, v: T) { last.value = v }

private inline fun <T> goneOf(gone: MutableState<T>): T = gone.value

private inline fun <T> setGone(gone: MutableState<T>, v: T) { gone.value = v }

private inline fun rotateDeckSideways(graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.rotationZ = 87.6f
}

private inline fun tiltSlightly(graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.rotationZ = -8f
}

private inline fun describeDeck(view: TableView, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription =
        "В колоде ${view.stock}, козырь ${view.trump?.let { TableCards.suitWord(it) } ?: ""}"
}

private inline fun rotateBy(r: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.rotationZ = r
}

@Composable
private fun attackCardView(pair: Durak.Pair, view: TableView, board: BoardD, stage: Stage, pw: Float, m: Modifier) {
    TableCard(CardFace.Play(pair.a, deckOfCard(view, pair.a, board, true)),
        stage.d(pw), m)
}

@Composable
private fun defenseCardView(pair: Durak.Pair, view: TableView, board: BoardD, stage: Stage, pw: Float, m: Modifier) {
    // Throws if the pair has no defending card, so this view is used only for covered pairs.
    val d = pair.d!!
    TableCard(CardFace.Play(d, deckOfCard(view, d, board, false)), stage.d(pw), m)
}

/** Покрыть карту стола, если эта карта выбрана. */
private fun tryBeat(card: String, pair: Durak.Pair, selected: MutableState<List<String>>, onAct: (String) -> Unit) {
    if (card in selectedCards(selected))
        // The action reads "beat:<attacking card>/<selected card>".
        play(onAct, selected, "beat:${pair.a}/$card")
}

private fun describeCover(pair: Durak.Pair, card: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Покрыть ${TableCards.cardText(pair.a)} картой ${TableCards.cardText(card)}"
    semantics.role = Role.Button
}

private inline fun describeTransfer(view: TableView, semantics: SemanticsPropertyReceiver) {
    // With no transfer target the label ends without a name.
    semantics.contentDescription = "Перевести ${view.transferTo?.let { view.nameOf(it) } ?: ""}"
    semantics.role = Role.Button
}

/** Сходить выбранными картами разом ходом вида [kind]. */
private fun sendSelected(kind: String, selected: MutableState<List<String>>, onAct: (String) -> Unit) {
    // An empty selection sends nothing.
    if (selectedCards(selected).isNotEmpty())
        play(onAct, selected, "$kind:${selectedCards(selected).joinToString("+")}")
}

private fun describeSelected(phase: String, selected: MutableState<List<String>>, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription =
        (if (phase == "lead") "Зайти с " else "Подкинуть ") +
            selectedCards(selected).joinToString(" ") { TableCards.cardText(it) }
    semantics.role = Role.Button
}

/**
 * Нажатие на карту своей руки. Нажатие приподнятой карты делает ход выбранными картами
 * (в защите — бьёт единственную возможную цель) или снимает её с выбора; иначе карта
 * добавляется к выбору того же достоинства или начинает новый выбор.
 * @param lifted приподнята ли карта
 * @param phase фаза хода
 * @param view вид стола
 * @param card нажатая карта
 * @param game состояние игры Дурак
 * @param selected выбранные карты
 * @param onAct действие
 */
private fun onHandCardTapped(
    lifted: Boolean,
    phase: String,
    view: TableView,
    card: String,
    game: Durak.State,
    selected: MutableState<List<String>>,
    onAct: (String) -> Unit,
) {
    when {
        // The action string is built from the selection before play() clears it, so it lists the
        // lifted cards as they stood, joined with "+" (two cards give "attack:X+Y").
        lifted && (phase == "lead" || phase == "throw") -> {
            play(onAct, selected,
                "${if (phase == "lead") "attack" else "throw"}:${selectedCards(selected).joinToString("+")}")
            setSelectedCards(selected, emptyList())
        }
        // Auto-beat only when the choice is unambiguous: one selected card, exactly one target and
        // no transfer option. Otherwise a lifted tap falls through and just deselects the card.
        lifted && phase == "defend" && selectedCards(selected).size == 1 &&
            view.beatTargets(card).size == 1 && !view.canTransfer(card) ->
        {
            play(onAct, selected,
                "beat:${game.table[view.beatTargets(card)[0]].a}/$card")
            setSelectedCards(selected, emptyList())
        }
        lifted -> setSelectedCards(selected, selectedCards(selected) - card)
        // Rank is compared by the first character of the card ids only, so a new card joins the
        // selection only if it shares that character with the first selected card.
        phase != "defend" && selectedCards(selected).isNotEmpty() &&
            selectedCards(selected)[0][0] == card[0] ->
            setSelectedCards(selected, selectedCards(selected) + card)
        phase == "defend" && selectedCards(selected).isNotEmpty() ->
            // В защите копятся лишь карты перевода одного достоинства; иначе выбор начинается заново.
            setSelectedCards(selected,
                if (selectedCards(selected).all(view::canTransfer) && view.canTransfer(card) &&
                    selectedCards(selected)[0][0] == card[0]) selectedCards(selected) + card
                else listOf(card))
        else -> setSelectedCards(selected, listOf(card))
    }
}
