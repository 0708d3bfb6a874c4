/*
 * Draws the twenty-one card table in Compose. layout21 turns a table style and player count into
 * fixed seat geometry. TwentyOneBoard uses it to place the deck, each seat's row of up to nine
 * cards, the total badges, the other players' seats and the player's own hand. Every card gets a
 * string key: keys present when a table id is first shown count as seen, and only keys that appear
 * later are passed to Flying as new, so only those cards travel to their slot. While a set-end
 * plate is present, rows and totals come from the plate instead of the live view, and Hand21 lets
 * a selected hand card be played through sign chips that report the choice to onPlay.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.platform.reduceMotion
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.util.lerp
import com.zenmerex.app.core.games.tables.TwentyOne
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.rememberHaptics
import com.zenmerex.app.core.assistants.AssistantAvatars
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.South
import androidx.compose.material3.Icon
import kotlin.math.abs
import androidx.compose.ui.semantics.contentDescription
import com.zenmerex.app.ui.tapClickable
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Fixed tilt sequence used by the board.
private val tilts = floatArrayOf(-1.6f, 1.2f, -0.6f, 1.8f, -1.1f, 0.8f, -1.4f, 1.0f, -0.4f)

/**
 * Seat geometry of the twenty-one table for the given [style] and number of players [n].
 */
fun layout21(style: TableStyle, n: Int): Layout21 {
    val lamp = style == TableStyle.Lamp
    // Lamp tables sit 10 units lower: handBottom is 612 for Lamp and 602 otherwise, chipsBottom
    // 512 and 502.
    val handBottom = (if (lamp) 674f else 664f) - 62f
    val chipsBottom = (if (lamp) 574f else 564f) - 62f
    // Heads-up branch, taken for n of 2 and also for 1 or 0; any larger count goes to the seat row
    // below.
    if (n <= 2) {
        // Heads-up: a single opponent across the table from the player.
        val bet = if (lamp) 42f else 46f
        // Centres a span of 5·bet + 24 on x 206, then shifts it 22 left: with bet 46 this is 206 −
        // 127 − 22 = 57, the same x the multi-player bottom spot uses; with Lamp's 42 it is 67.
        val x = 206f - (5 * bet + 24) / 2 - 22f
        val betY = if (lamp) 204f else 134f
        val myBetY = if (lamp) 438f else 382f
        // The three styles differ only in the first four arguments and the last offset; the other
        // values come from the shared locals above.
        val opponent = when (style) {
            TableStyle.Casino -> Spot21(
                Offset(206f, 22f), 58f, Offset(206f, 100f), 22f, x, betY, bet, 5, 6f, 8f,
                Offset(352f, betY + 32), 50f, Offset(252f, 4f),
            )
            TableStyle.Modern -> Spot21(
                Offset(206f, 22f), 50f, Offset(206f, 94f), 22f, x, betY, bet, 5, 6f, 8f,
                Offset(352f, betY + 32), 50f, Offset(252f, 4f),
            )
            TableStyle.Lamp -> Spot21(
                Offset(206f, 62f), 92f, Offset(206f, 164f), 18f, x, betY, bet, 5, 6f, 8f,
                Offset(352f, betY + 32), 50f, Offset(266f, 40f),
            )
        }
        // The player's own spot keeps a zero-size face at (206, 900) and null in the third
        // argument; TwentyOneBoard passes only other players to Seat21, so that face is not drawn.
        val bottomSpot = Spot21(
            Offset(206f, 900f), 0f, null, 0f, x, myBetY, bet, 5, 6f, 8f,
            Offset(352f, myBetY + 32), 50f, Offset.Zero,
        )
        // The others list holds a single spot, so in heads-up only the first entry of v.others
        // gets a row and a seat.
        return Layout21(
            bottomSpot,
            listOf(opponent),
            if (lamp) Offset(70f, 354f) else Offset(78f, 307f),
            40f,
            true,
            handBottom,
            chipsBottom,
            style != TableStyle.Lamp,
        )
    }
    val face = when (style) {
        TableStyle.Casino -> 58f
        TableStyle.Modern -> 50f
        TableStyle.Lamp -> 64f
    }
    val top = Spot21(
        Offset(206f, 22f), face, Offset(206f, 98f), 20f, 123f, 124f, 30f, 5, 4f, 5f,
        Offset(318f, 144f), 38f, Offset(252f, 4f),
    )
    val left = Spot21(
        Offset(46f, 198f), face, null, 0f, 34f, 258f, 28f, 3, 4f, 4f,
        Offset(152f, 280f), 38f, Offset(8f, 112f), true,
    )
    val right = Spot21(
        Offset(366f, 198f), face, null, 0f, 286f, 258f, 28f, 3, 4f, 4f,
        Offset(260f, 280f), 38f, Offset(404f, 112f), true, true,
    )
    val bottom = Spot21(
        Offset(206f, 900f), 0f, null, 0f, 57f, 412f, 46f, 5, 6f, 8f,
        Offset(352f, 444f), 50f, Offset.Zero,
    )
    // Three players use the two side seats; more players add the top seat between them.
    val row = if (n == 3) listOf(left, right) else listOf(left, top, right)
    return Layout21(bottom, row, Offset(206f, 296f), 30f, false, handBottom, chipsBottom, false)
}

@Composable
fun BoxScope.TwentyOneBoard(b: Board21, s: Stage, onPlay: (String?, Char?) -> Unit) {
    val v = b.v
    // Without twenty-one state the function returns before anything is drawn, including the table
    // shell.
    val s21 = v.s21 ?: return
    val me = v.me
    val n = v.n
    val style = b.style
    // Geometry is recomputed only when the style or the player count changes.
    val lay = remember(style, n) { layout21(style, n) }
    val still = reduceMotion()
    val others = v.others
    val shownSet = s21.sets.size
    val plate = b.plate
    // While a set-end plate is shown or the game is over, every row is drawn dimmed.
    val dimAll = plate != null || v.over

    // Keys already on the table; only cards with new keys fly in.
    val id = v.table.id
    // seen and primed are reset whenever the table id changes; on the first composition for an id
    // every current key is marked seen, so cards already on the table appear in place instead of
    // flying.
    val seen = remember(id) { HashSet<String>() }
    val primed = remember(id) { mutableStateOf(false) }
    val hand = v.myHand
    // Repeated cards are numbered by how many equal cards come before them: for a hand [A, B, A]
    // the keys are h:A#0, h:B#0 and h:A#1, so two equal cards never share a key.
    val handKeys = hand.mapIndexed { i, c -> "h:" + c + "#" + hand.take(i).count { it == c } }
    // Keys cover every seat index from 0 until n, not only seats that have a spot, plus the hand
    // keys.
    val nowKeys = (0 until n).flatMap { i -> rowOf(plate, v, i).indices.map { k -> keyOf(plate, s21, shownSet, i, k) } } + handKeys
    if (!primed.value) { seen.addAll(nowKeys); primed.value = true }
    // fresh is taken before the SideEffect below adds the current keys, so a key counts as new
    // only in the composition where it first appears; Flying fixes its start value per key, so the
    // flight carries on after the key stops being fresh.
    val fresh = nowKeys.filter { it !in seen }.toSet()
    // Runs after the composition is applied, marking everything now shown as seen for later
    // recompositions.
    SideEffect { seen.addAll(nowKeys) }

    TableShell(s, b.style, b.dark, b.felt, if (lay.logo) v.kind.title else null)

    // The shared deck stack shows once play has begun or the game is over; at the very start the
    // player's own set is drawn instead, further down.
    if (!v.atStart || v.over) {
        // Three backs, each 1.2 left and 1.6 up from the one before and all turned 2.4°, so they
        // read as a stack.
        repeat(3) { i ->
            TableCard(CardFace.Back(b.common), s.d(lay.deckW), Modifier
                .around(s, lay.deck.x - i * 1.2f, lay.deck.y - i * 1.6f, lay.deckW, lay.deckW * 1.4f)
                .graphicsLayer { rotationZ = 2.4f })
        }
        // With the plate up the chip counts the finished sets; otherwise it shows v.setNo.
        if (lay.deckChip) FeltChip(s, "сет ${if (plate != null) s21.sets.size else v.setNo}", Modifier.at(s, lay.deck.x - 30f, lay.deck.y + lay.deckW * .72f + 6f))
    }

    // Maps seat index to its spot; others beyond the layout's slots get no entry, and so no row,
    // total or seat.
    val spots = buildMap<Int, Spot21> {
        if (me != null) put(me, lay.me)
        others.forEachIndexed { i, o -> lay.others.getOrNull(i)?.let { put(o, it) } }
    }
    val handCenter = Offset(206f, lay.handY)
    spots.forEach { (i, spot) ->
        val row = rowOf(plate, v, i)
        // A bust row dims only during live play; on the plate the dimming comes from dimAll.
        val rowDim = dimAll || (v.bust(i) && plate == null)
        // Empty slots fill the row up to nine positions.
        for (k in row.size until 9) {
            // Skips the one empty slot where the dashed target is drawn next; the condition
            // matches the one below.
            if (me == i && k == row.size && plate == null && v.myTurn && !v.playedThisTurn && hand.isNotEmpty()) continue
            val c = spot.cardAt(k); EmptySlot(s, c.x, c.y, spot.rw)
        }
        // Dashed gold outline at the next free slot of the player's row while a hand card can
        // still be played this turn.
        if (me == i && plate == null && v.myTurn && !v.playedThisTurn && hand.isNotEmpty() && row.size < 9) {
            val c = spot.cardAt(row.size)
            Box(Modifier.at(s, c.x, c.y).size(s.d(spot.rw), s.d(spot.rw * 1.4f)).dashed(Color(0xFFF2C14E), s.d(spot.rw * .1f), s.d(2f), Color(0xFFF2C14E).copy(.16f)))
        }
        row.forEachIndexed { k, c ->
            val t = spot.cardAt(k)
            val key = keyOf(plate, s21, shownSet, i, k)
            // Start corner of the flight: main cards leave the deck, other players' side cards
            // their fan or, without one, their face, and the player's own side cards the hand
            // centre; subtracting half of spot.rw and 0.7 of it puts the centre of a card rw wide
            // and 1.4·rw tall on that point.
            val from = when {
                c.main != null -> Offset(lay.deck.x - spot.rw / 2, lay.deck.y - spot.rw * .7f)
                me != i -> (spot.fan ?: spot.face).let { f -> Offset(f.x - spot.rw / 2, f.y - spot.rw * .7f) }
                else -> Offset(handCenter.x - spot.rw / 2, handCenter.y - spot.rw * .7f)
            }
            // The nine tilt values repeat by slot index.
            val tilt = tilts[k % tilts.size]
            // A row card carries either a main value or a side card; side cards also get seat i's
            // deck and, for '±' cards, the sign taken from their value.
            val face = if (c.main != null) CardFace.Main(c.main!!) else CardFace.Side(c.side!!, b.deckOf(i), signOf(c))
            // Only the last card of the seat whose turn it is glows, and only if it is a main card
            // and no plate is up.
            val glow = plate == null && v.turn != null && i == v.turn && k == row.lastIndex && c.main != null
            // Main cards fly with ms 320 and side cards with 300, which Flying turns into spring
            // stiffness 360 or 384.
            Flying(s, key, key in fresh, from, t, spot.rw, tilt, still, if (c.main != null) 320 else 300) { fm ->
                TableCard(face, s.d(spot.rw), fm, glow, rowDim)
            }
        }
        // On the plate the total comes from plate.totals when it has an entry for i, otherwise
        // from the live view.
        val sVal = plate?.totals?.getOrNull(i) ?: v.total(i)
        val sOver = plate != null && sVal > 20
        // Plate totals get their state here: 21 or more is Red with the label перебор, exactly 20
        // is Gold, anything else is Stood; live totals take state and label from the view.
        val sum = when {
            plate != null -> if (sOver) TableView.Sum.Red else if (sVal == 20) TableView.Sum.Gold else TableView.Sum.Stood
            else -> v.sumOf(i)
        }
        val lab = if (plate != null) (if (sOver) "перебор" else null) else v.sumLabel(i)
        // Dots appear only with more than two players: one per set needed to win, lit up to the
        // seat's score.
        Total21(s, spot.tot, spot.totSize, sVal, sum, lab, me == i, true, v.score(i), if (v.n > 2) v.setsToWin else 0)
    }

    // Seats are drawn after all rows and totals, so faces, fans and bubbles sit on top of them.
    others.forEachIndexed { i, o -> lay.others.getOrNull(i)?.let { Seat21(b, s, o, it) } }

    // Before the first play: the player's own set as a stack, a chip with how many of its cards
    // are left, and the intro plate.
    if (v.atStart && !v.over && me != null) {
        // Cards left in the own set: 10 while the hand is empty, otherwise the own deck size (10
        // if unknown) minus the hand size, e.g. 10 − 4 = 6.
        val left = if (hand.isEmpty()) 10 else (v.table.ownDeck(me)?.size ?: 10) - hand.size
        repeat(4) { i -> TableCard(CardFace.Back(b.deckOf(me)), s.d(44f), Modifier.around(s, 92f - i * 1.2f, 330f - i * 1.6f, 44f, 44f * 1.4f).graphicsLayer { rotationZ = 2.4f }) }
        FeltChip(s, "набор · $left", Modifier.at(s, 62f, 370f))
        MiddlePlate(s, 212f, 300f) { summaryColumn(s) }
    }

    // Drawn last, so the hand and its chips lie above everything else on the board.
    if (me != null) Hand21(b, s, lay, hand, handKeys, fresh, still, onPlay)

}

// Sign of a '±' row card, taken from its value; null for any other side.
private fun signOf(c: TwentyOne.RowCard): Char? {
    // Only a side string whose first character is '±' gets a sign: '-' for a negative value, '+'
    // for zero or above.
    c.side?.takeIf { it[0] == '±' }?.let { return if (c.v < 0) '-' else '+' }
    return null
}

@Composable
fun Flying(
    s: Stage,
    key: String,
    isNew: Boolean,
    from: Offset,
    to: Offset,
    w: Float,
    tilt: Float,
    still: Boolean,
    ms: Int,
    delayMs: Int = 0,
    content: @Composable (Modifier) -> Unit,
) {
    // Progress 0 starts a flight and 1 places the card at once; the start value is fixed per key,
    // so later changes of isNew do not restart it.
    val p = remember(key) { Animatable(if (isNew) 0f else 1f) }
    LaunchedEffect(key) {
        // Only a card that starts below 1 animates; a card first composed at rest never moves.
        if (p.value < 1f) {
            if (delayMs > 0) delay(delayMs.toLong())
            // Reduced motion uses a 120 ms linear tween; otherwise the spring stiffness is 115200
            // / ms, e.g. 384 for 300 and 360 for 320, so a larger ms gives a softer, slower
            // spring.
            p.animateTo(
                1f,
                if (still) tween(120, easing = LinearEasing)
                else spring(dampingRatio = 0.74f, stiffness = 115200f / ms)
            )
        }
    }
    val density = LocalDensity.current
    // the offset reads the animated progress in a deferred lambda, so the state
    // change is scoped to the layout phase, off the composition path.
    val pos = Modifier
        .offset {
            val prog = p.value
            val fx = s.d(from.x).toPx(); val fy = s.d(from.y).toPx()
            val tx = s.d(to.x).toPx(); val ty = s.d(to.y).toPx()
            // Reduced motion: a straight linear path from start to target.
            if (still) IntOffset(
                (fx + (tx - fx) * prog).roundToInt(),
                (fy + (ty - fy) * prog).roundToInt()
            ) else {
                val a = 1f - prog
                // The control point is the midpoint pushed by sin-scaled terms and moves with
                // progress; its weight 2·a·prog is 0 at progress 0 and 1, so the card starts and
                // ends exactly at its corners, and at 0.5 it sits at the midpoint plus half of
                // each push.
                val cx = lerp(fx, tx, 0.5f) + sin(prog * PI).toFloat() * dp(80f, density)
                val cy = lerp(fy, ty, 0.5f) + sin(prog * PI * 0.8f).toFloat() * dp(160f, density)
                // Quadratic Bézier from start to target through the arched control point; both
                // ends are already the card's top-left corner.
                IntOffset(
                    (a * a * fx + 2f * a * prog * cx + prog * prog * tx).roundToInt(),
                    (a * a * fy + 2f * a * prog * cy + prog * prog * ty).roundToInt()
                )
            }
        }
        .size(s.d(w), s.d(w * 1.4f))
    content(
        pos.graphicsLayer {
            val prog = p.value
            if (still) {
                // Reduced motion: no arc or tilt; the card grows from 0.4 to full size and fades
                // in along an ease-out cubic.
                val k = EaseOutCubic.transform(prog)
                scaleX = 0.4f + 0.6f * k
                scaleY = 0.4f + 0.6f * k
                alpha = k
            } else {
                // lift = sin(prog·π) is 0 at both ends and 1 midway, so the scale (up to 1.05),
                // the shadow (10 to 28), the 30 rise and the 10° rotationX peak in flight and
                // vanish on landing.
                val rot = tilt * (1f - prog)
                val lift = sin(prog * PI).toFloat()
                val b = 1f + 0.05f * lift
                scaleX = b
                scaleY = b
                shadowElevation = 10f + 18f * lift
                translationY = dp(-30f, this) * lift
                // rotationZ is 0 at progress 0, where lift is 0, and at 1, where rot is 0, so tilt
                // only shapes the swing in the air and each flight ends with rotationZ 0.
                rotationZ = (rot + 8f * sin(prog * PI * 1.2f).toFloat()) * lift + rot * prog
                rotationX = 10f * lift
            }
        }
    )
}

// Draws one total badge: an animated number, a flashing and shaking backdrop, an optional label and a row of dots.
@Composable
private fun Total21(
    s: Stage, c: Offset, size: Float, value: Int, state: TableView.Sum,
    label: String?, mine: Boolean, show: Boolean, lit: Int = 0, of: Int = 0,
) {
    val still = reduceMotion()
    // The total rolls up instead of snapping.
    val shown by animateIntAsState(targetValue = value, animationSpec = tween(if (still) 0 else 240), label = "total")
    // flash drives the gold glow in total21DrawBehind, shake the sideways offset in total21Shake.
    val flash = remember { Animatable(0f) }
    val shake = remember { Animatable(0f) }
    // was holds the previous state so the effect reacts only to a change; on the first composition
    // prev equals state and nothing plays.
    var was by remember { mutableStateOf(state) }
    val haptics = rememberHaptics()
    // A new state cancels the running effect and starts over with the new one.
    LaunchedEffect(state) {
        val prev = was; was = state
        if (!still && prev != state) {
            when (state) {
                TableView.Sum.Gold -> {
                    if (mine) haptics.lock()
                    // The flash rises over 160 ms and fades over 240 ms; the haptic lock fires
                    // only on the player's own badge.
                    flash.snapTo(0f); flash.animateTo(1f, tween(160)); flash.animateTo(0f, tween(240))
                }
                TableView.Sum.Red -> {
                    // Three swings to +1 and −1 of 30 ms each, then a 20 ms return: 200 ms in all.
                    repeat(3) { shake.animateTo(1f, tween(30)); shake.animateTo(-1f, tween(30)) }
                    shake.animateTo(0f, tween(20))
                }
                else -> Unit
            }
        }
    }
    // The effect above still runs when the badge is hidden, so was keeps tracking the state.
    if (!show) return
    val (bg, ink) = when (state) {
        TableView.Sum.Gold -> Brush.verticalGradient(listOf(Color(0xFFF8DE8C), Color(0xFFE0A928))) to Color(0xFF2A2110)
        TableView.Sum.Red  -> Brush.verticalGradient(listOf(Color(0xFFF0485E), Color(0xFFB01C30))) to Color.White
        else               -> Brush.verticalGradient(listOf(Color(0xFF2B2A30), Color(0xFF17161B))) to Color.White
    }
    // The label sits under the badge, tinted by the total's state.
    val lc = when (state) {
        TableView.Sum.Gold -> Color(0xFFF6DE97)
        TableView.Sum.Red  -> Color(0xFFFFB3BD)
        else               -> Color(0xFFF2C14E)
    }
    // The 90-wide column is centred on c.x, and its top is set so the badge circle is centred on
    // c.
    Column(
        Modifier.at(s, c.x - 45f, c.y - size / 2).width(s.d(90f))
            .total21Shake(shake, s),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(s.d(size)).total21DrawBehind(state, flash, s)
                .shadow(s.d(5f), CircleShape).clip(CircleShape)
                .background(bg)
                .total21Semantics(value, label),
            contentAlignment = Alignment.Center,
        ) {
            AppText(
                shown.toString(), color = ink,
                fontSize = s.sp(size * (if (shown < 100) 0.46f else 0.36f)),
                fontWeight = FontWeight.ExtraBold, letterSpacing = s.sp(-0.5f),
            )
        }
        if (label != null) {
            Box(
                Modifier.padding(top = s.d(5f)).clip(RoundedCornerShape(s.d(9f)))
                    .background(Color.Black.copy(alpha = 0.42f))
                    .padding(horizontal = s.d(8f), vertical = s.d(1.5f)),
                contentAlignment = Alignment.TopStart,
            ) {
                AppText(label, color = lc, fontSize = s.sp(11.5f), fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
        // One dot per step; the first `lit` of them are lit.
        if (of > 0) {
            // For example of 3 with lit 1 draws one gold dot and two dark, ringed ones.
            Row(
                Modifier.padding(top = s.d(5f)),
                horizontalArrangement = Arrangement.spacedBy(s.d(4f)),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(of) { i ->
                    Box(
                        Modifier.size(s.d(9f)).clip(CircleShape)
                            .then(
                                if (i < lit) Modifier.background(Brush.radialGradient(
                                    listOf(Color(0xFFFFF2C2), Color(0xFFF2C14E), Color(0xFFB98418)),
                                ))
                                else Modifier.background(Color.Black.copy(alpha = 0.3f))
                                    .border(s.d(1.5f), Color.White.copy(alpha = 0.28f), CircleShape),
                            ),
                    )
                }
            }
        }
    }
}

/** Draws one seat at the table: the face, the fan of card backs, a speech or emoji bubble and the seat state. */
@Composable
private fun BoxScope.Seat21(b: Board21, s: Stage, i: Int, spot: Spot21) {
    val v = b.v
    val seat = v.seat(i); val name = v.nameOf(i); val count = v.handCount(i)
    val isTurn = v.turn == i
    val (mood, pose) = seatMood(v, i)
    // The turn ring gets b.timer, or a full 1 when there is none, and only on the seat whose turn
    // it is.
    SeatFace(s, b.style, b.dark, spot.face, spot.faceSize, name, b.packOf(i), seat.human, count,
        turnFrac = if (isTurn) (b.timer ?: 1f) else null, mood = mood, pose = pose,
        person = seat.person, isYou = v.me == i)
    // Only spots with a fan show face-down cards, as many as handCount.
    spot.fan?.let { BackFan(s, it.x, it.y, spot.fanW, count, b.deckOf(i)) }
    // Plain lines without a kind are shown only when replies are enabled.
    val line = seatLine(v, i, b.now)?.takeIf { it.kind != null || b.replies }
    if (line != null) {
        // The emoji pops near the face's upper right: face x plus half the size plus 22, face y
        // minus half the size plus 6.
        if (line.kind == "emoji") EmojiPop(s, line, Offset(spot.face.x + spot.faceSize / 2 + 22f, spot.face.y - spot.faceSize / 2 + 6f))
        else SeatBubble(s, line.text, spot.bubble, spot.bubbleRight, b.dark && b.style != TableStyle.Casino)
    }
    // The seat state shares the bubble spot, so it is drawn only when no text bubble is there.
    if (line == null || line.kind == "emoji") LocalSeatState.current(i)?.let { SeatStateAt(s, it, spot.bubble, spot.bubbleRight) }
}

/** Avatar mood and optional pose for a seat: happy for a winner or a total of 20, caring once the round is over, sad when bust or above 20, irony once stood. */
private fun seatMood(v: TableView, i: Int): Pair<AssistantAvatars.Mood, String?> {
    // Winners are checked first, so a winning seat is happy although the over branch below would
    // make it caring.
    if (v.over && v.result?.winners?.contains(i) == true) return AssistantAvatars.Mood.Happy to null
    return when {
        v.over -> AssistantAvatars.Mood.Caring to null
        // The sad case keeps mood Neutral and sets the pose string; coming first, it wins over the
        // 20 and stood checks.
        v.bust(i) || v.total(i) > 20 -> AssistantAvatars.Mood.Neutral to "sad"
        v.total(i) == 20 -> AssistantAvatars.Mood.Happy to null
        // A seat that stood on 20 is happy, since 20 is checked before stood.
        v.stood(i) -> AssistantAvatars.Mood.Irony to null
        else -> AssistantAvatars.Mood.Neutral to null
    }
}

@Composable
private fun BoxScope.Hand21(
    b: Board21,
    s: Stage,
    lay: Layout21,
    hand: List<String>,
    keys: List<String>,
    fresh: Set<String>,
    still: Boolean,
    onPlay: (String, Char?) -> Unit,
) {
    val v = b.v
    // Without a seat for the player there is no hand.
    val me = v.me ?: return
    // The selection is reset when the table id changes.
    var selected by remember(v.table.id) { mutableStateOf<String?>(null) }
    // Playing needs the player's turn, no card played yet this turn, fewer than nine cards in the
    // own row and no plate.
    val canPlay = v.myTurn && !v.playedThisTurn && v.row(me).size < 9 && b.plate == null
    // Drop the selection once the card is gone or playing is no longer allowed.
    LaunchedEffect(canPlay, hand.size) {
        // Reruns only when canPlay or the hand size changes.
        if (!canPlay || selected !in hand) selected = null
    }
    // With myOver set, cards outside v.saving() are dimmed, and a hint appears further down while
    // at least one saving card exists and nothing is selected.
    val saving = v.saving().toSet()
    val over = v.myOver
    val n = hand.size
    // Hand cards fan out around the middle; the selected one is lifted.
    hand.forEachIndexed { i, c ->
        val k = i - (n - 1) / 2f
        val x = 206f + k * 78f
        val y = lay.handY + k * k * 2f
        val lifted = c == selected
        val dim = over && c !in saving
        val key = keys[i]
        val dealt = key in fresh
        // Cards dealt while motion is allowed start face down at flip 0; all others start face up.
        val flip = remember(key) { Animatable(if (dealt && !still) 0f else 1f) }
        // Freshly dealt cards turn face up one after another.
        LaunchedEffect(key) {
            if (flip.value < 1f) {
                // Card i starts turning 120·i + 180 ms after appearing (180, 300, 420 ms…), 180 ms
                // after its own flight delay of 120·i.
                delay(120L * i + 180)
                flip.animateTo(1f, tween(260))
            }
        }
        // Cards fly from (59, 284) to a corner 33 left of and 46.2 above (x, y), half of a 66 ×
        // 92.4 card, plus 22 higher when lifted; once landed, progress stays 1, so lifting moves
        // the card at once.
        Flying(
            s, key, dealt,
            Offset(59f, 284f),
            Offset(x - 33f, y - 46.2f - (if (lifted) 22f else 0f)),
            66f, k * 3f, still, 300, 120 * i,
        ) { modifier ->
            HandCard21(
                s, b, me, c, flip.value, dim, lifted,
                modifier.clickable(enabled = canPlay) { selected = if (lifted) null else c },
            )
        }
    }
    val sel = selected
    if (sel != null && canPlay) {
        val i = hand.indexOf(sel)
        // Same fan formula as above, so the chips line up with the selected card.
        val x = 206f + (i - (n - 1) / 2f) * 78f
        val total = v.total(me)
        // A "±" card may be played either way; any other card has a single chip.
        val signs: List<Char?> = if (sel[0] == '\u00b1') listOf('+', '-') else listOf(null)
        // Two chips need 236 units of width, one chip 116.
        val w = if (signs.size == 2) 236f else 116f
        // Centred under the card but kept between 8 and 404 − w: with w 236, a card at x 89 gives
        // −29, clamped to 8.
        val left = (x - w / 2).coerceIn(8f, 404f - w)
        Row(
            Modifier.at(s, left, lay.chipsY).width(s.d(w)),
            horizontalArrangement = Arrangement.spacedBy(s.d(8f), Alignment.CenterHorizontally),
        ) {
            signs.forEach { sign ->
                val value = TwentyOne.sideValue(sel, sign) ?: 0
                val up = value >= 0
                // Negative values use the Unicode minus sign; zero counts as up and shows +0.
                val word = (if (up) "+" else "\u2212") + abs(value)
                // Each chip shows the total after playing, total + value; tapping reports the card
                // and sign (null for a card without '±') and clears the selection.
                PlayChip(
                    s, word, total + value,
                    if (up) SideInk.plus.second else SideInk.minus.second,
                ) {
                    onPlay(sel, sign)
                    selected = null
                }
            }
        }
    }
    // The hint shares the chips' row position, so it shows only while no card is selected.
    if (over && saving.isNotEmpty() && sel == null) {
        Row(
            Modifier.at(s, 116f, lay.chipsY - 4f)
                .shadow(s.d(6f), RoundedCornerShape(s.d(15f)))
                .clip(RoundedCornerShape(s.d(15f)))
                .background(Color.White)
                .padding(horizontal = s.d(12f), vertical = s.d(5f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.South, null, Modifier.size(s.d(17f)), tint = Color(0xFFB81B33))
            AppText(
                "сыграйте минус",
                Modifier.padding(start = s.d(6f)),
                color = Color(0xFFB81B33),
                fontSize = s.sp(13.5f),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun PlayChip(
    s: Stage, word: String, after: Int, ink: Color, onClick: () -> Unit
) {
    // Слово, а рядом с ним — какой счёт получится.
    Row(
        Modifier.shadow(s.d(10f), RoundedCornerShape(s.d(20f)))
            .clip(RoundedCornerShape(s.d(20f))).background(Color.White)
            .border(s.d(2f), Color.White.copy(alpha = 0.6f),
                RoundedCornerShape(s.d(20f)))
            .tapClickable(label = "Сыграть", onClick = onClick)
            .semantics {
                // Screen readers get the chip's word and the resulting total joined by an arrow.
                contentDescription = "$word → $after"
            }
            .padding(horizontal = s.d(14f), vertical = s.d(8f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(word, size = s.sp(18f), weight = FontWeight.ExtraBold,
            color = ink, maxLines = 1)
        AppText("  → " + after, size = s.sp(15f), weight = FontWeight.SemiBold,
            color = Color(0xFF55546A), maxLines = 1)
    }
}

/**
 * Plate rows take priority; with no plate, or no plate row for seat i, the live row is used.
 */
private fun rowOf(plate: TwentyOne.SetEnd?, v: TableView, i: Int) =
    plate?.rows?.getOrNull(i) ?: v.row(i)

/**
 * Plate keys use the p: prefix and live keys r:, so when the plate appears its rows get unseen
 * keys and fly in again; both embed the current set count.
 */
private fun keyOf(plate: TwentyOne.SetEnd?, s21: TwentyOne.State,
    shownSet: Int, i: Int, k: Int): String =
    if (plate != null) "p:${s21.sets.size}:$i:$k" else "r:$shownSet:$i:$k"

// One card slot on the board; the freshest card gets a white glow and outline.
@Composable
private fun boardCardSlot(
    lastFresh: Boolean,
    s: Stage,
    spot: Spot21,
    face: CardFace,
    rowDim: Boolean,
    m: Modifier,
) {
    // The highlight is drawn first, under the card, and tilted −6° by tiltedCardLayer while the
    // card stays straight; its corner radius is 0.12 of the spot's rw.
    Box(m) {
        if (lastFresh) {
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer(tiltedCardLayer)
                    .shadow(
                        s.d(10f),
                        RoundedCornerShape(s.d(spot.rw * 0.12f)),
                        ambientColor = Color.White,
                        spotColor = Color.White,
                    )
                    .border(
                        s.d(2f),
                        Color.White.copy(alpha = 0.85f),
                        RoundedCornerShape(s.d(spot.rw * 0.12f)),
                    )
            )
        }
        TableCard(face, s.d(spot.rw), dim = rowDim)
    }
}

// Slight counter-clockwise tilt.
private val tiltedCardLayer: GraphicsLayerScope.() -> Unit = { rotationZ = -6f }

@Composable
private fun summaryColumn(s: Stage) {
    // Three centred lines for the intro plate: a gold caption, a heading and a dimmer note.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        AppText(
            "НАЧАЛО ПАРТИИ",
            color = Color(0xFFF2C14E),
            fontSize = s.sp(13f),
            fontWeight = FontWeight.Bold,
            letterSpacing = s.sp(1.6f),
        )
        AppText(
            "Ваша рука на всю партию",
            color = Color.White,
            fontSize = s.sp(17f),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.padding(top = s.d(4f)),
        )
        AppText(
            "4 карты из вашего набора · по одной за ход",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = s.sp(13.5f),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = s.d(6f)),
        )
    }
}

/**
 * The plain gold and red tones fill the badge glows and the turn ring in total21DrawBehind; the
 * soft tones draw the outer rings.
 */
private val sumGold = Color(0xFFF2C14E)

private val sumGoldSoft = Color(0xFFFFECAA)

private val sumRed = Color(0xFFF0485E)

private val sumRedSoft = Color(0xFFFFA0AA)

/**
 * Смещение летящей карты: линейно от [from] к [to] по доле [p], с дугой вверх `46·sin(π·t)`.
 * При `still` карта стоит в [to]. Координаты переводятся в dp через [Stage.d] и в пиксели через [density].
 */
private fun Modifier.flyingOffset(
    p: Animatable<Float, *>,
    to: Offset,
    from: Offset,
    still: Boolean,
    density: Density,
    s: Stage,
): Modifier {
    // x and the straight part of y follow t unclamped, so an overshoot past 1 goes beyond the
    // target, while the arc uses the clamped tt and is 0 outside 0..1.
    return this.offset {
        val t = p.value
        val tt = t.coerceIn(0f, 1f)
        val x = if (still) to.x else from.x + (to.x - from.x) * t
        val y = if (still) to.y else
            from.y + (to.y - from.y) * t - 46f * sin(Math.PI * tt).toFloat()
        with(density) {
            IntOffset(
                s.d(x).roundToPx(),
                s.d(y).roundToPx(),
            )
        }
    }
}

/**
 * Альфа, поворот и масштаб летящей карты: в полёте поворот идёт от −8° к [rot], масштаб — от 0.86 к 1.
 * При `still` карта только проявляется в своём повороте [rot].
 */
private fun Modifier.flyingGraphics(
    p: Animatable<Float, *>,
    still: Boolean,
    rot: Float,
): Modifier {
    return this.graphicsLayer {
        val t = p.value
        // Outside reduced motion the card is fully opaque as soon as t is above 0; at t 0.5 the
        // rotation is rot/2 − 4 and the scale 0.93.
        alpha = if (still) t.coerceIn(0f, 1f) else if (t <= 0f) 0f else 1f
        rotationZ = if (still) rot else rot * t.coerceIn(0f, 1f) + (-8f) * (1f - t.coerceIn(0f, 1f))
        val sc = if (still) 1f else 0.86f + 0.14f * t.coerceIn(0f, 1f)
        scaleX = sc
        scaleY = sc
    }
}

/** Горизонтальное «дрожание» бейджа суммы: амплитуда 4 dp, масштаб [Stage.k]. */
private fun Modifier.total21Shake(shake: Animatable<Float, *>, s: Stage): Modifier {
    return this.graphicsLayer {
        // shake moves between −1 and 1, so the badge shifts at most 4.dp times s.k either way.
        translationX = shake.value * 4.dp.toPx() * s.k
    }
}

/**
 * Фон бейджа суммы: свечение (радиальный градиент) и контур по [state]; у Gold свечение
 * растёт со [flash]. Толщины масштабируются [s].
 */
private fun Modifier.total21DrawBehind(
    state: TableView.Sum,
    flash: Animatable<Float, *>,
    s: Stage,
): Modifier {
    return this.drawBehind {
        // r is half the smaller side, so glows and rings follow the badge circle.
        val r = size.minDimension / 2f
        when (state) {
            TableView.Sum.Gold -> {
                // Gold glow: radius 1.9r at rest and 2.4r at the flash peak, centre alpha from
                // 0.65 to 0.95.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(sumGold.copy(alpha = 0.65f + 0.30f * flash.value),
                            Color.Transparent),
                        center = center, radius = r * (1.9f + 0.5f * flash.value),
                    ),
                    radius = r * (1.9f + 0.5f * flash.value),
                )
                // The outer ring lies 3.dp·s.k outside the badge, with a stroke of the same width.
                drawCircle(
                    color = sumGoldSoft.copy(alpha = 0.65f),
                    radius = r + 3.dp.toPx() * s.k,
                    style = Stroke(width = 3.dp.toPx() * s.k),
                )
            }
            TableView.Sum.Red -> {
                // The red glow is fixed at 1.8r and alpha 0.5; flash does not change it.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(sumRed.copy(alpha = 0.5f), Color.Transparent),
                        center = center, radius = r * 1.8f,
                    ),
                    radius = r * 1.8f,
                )
                drawCircle(
                    color = sumRedSoft.copy(alpha = 0.45f),
                    radius = r + 3.dp.toPx() * s.k,
                    style = Stroke(width = 3.dp.toPx() * s.k),
                )
            }
            // The badge of the seat whose turn it is gets a thin solid gold ring.
            TableView.Sum.Turn -> drawCircle(
                color = sumGold, radius = r + 1.25.dp.toPx() * s.k,
                style = Stroke(width = 2.5.dp.toPx() * s.k),
            )
            else -> drawCircle(
                color = Color.White.copy(alpha = 0.14f), radius = r + 1.dp.toPx() * s.k,
                style = Stroke(width = 2.dp.toPx() * s.k),
            )
        }
    }
}

/** Семантика итоговой суммы для скрин-ридера. */
private fun Modifier.total21Semantics(value: Int, label: String?): Modifier {
    return this.semantics {
        // For example value 23 with label перебор reads Сумма 23, перебор; without a label just
        // Сумма 23.
        val per = if (label != null) ", $label" else ""
        contentDescription = "Сумма $value$per"
    }
}

/** Переворот карты: scaleX идёт 1→0→1, пока [flip] меньше 1. */
private fun Modifier.hand21FlipScale(flip: Animatable<Float, *>): Modifier {
    return this.graphicsLayer {
        // scaleX is |1 − 2·flip|: 1 at flip 0, 0.5 at 0.25, narrowest at 0.5, where it is held at
        // 0.02 and never reaches 0, and 1 again at flip 1.
        val flipped = abs(1f - 2f * flip.value)
        scaleX = if (flip.value < 1f) flipped.coerceAtLeast(0.02f) else 1f
    }
}

/** Тап по карте: у поднятой карты снимает выбор, иначе выбирает [c]. */
private fun Modifier.hand21Select(
    lifted: Boolean,
    c: String,
    selected: MutableState<String?>,
): Modifier {
    // Same toggle as the tap in Hand21, written through the MutableState passed in.
    return this.clickable {
        selected.value = if (lifted) null else c
    }
}

private fun Modifier.hand21Semantics(c: String): Modifier {
    // The card is described through sideWords(c) and given the button role.
    return this.semantics {
        contentDescription = "Своя карта ${sideWords(c)}"
        role = Role.Button
    }
}

/** Увеличенный масштаб карты. */
private fun Modifier.hand21LiftScale(): Modifier {
    return this.graphicsLayer {
        // Width grows by 1.09 and height by 1.065, so the gold outline behind a lifted card stands
        // out a little more at the sides.
        scaleX = 1.09f
        scaleY = 1.065f
    }
}

/** One card of the hand: flips in, can be tapped to lift or lower it, and shows a highlight while lifted. */
@Composable
private fun hand21Chip(
    flip: Animatable<Float, AnimationVector1D>,
    canPlay: Boolean,
    dim: Boolean,
    lifted: Boolean,
    selected: MutableState<String?>,
    c: String,
    s: Stage,
    b: Board21,
    me: Int,
    m: Modifier,
) {
    Box(
        modifier = m
            .hand21FlipScale(flip)
            .then(
                if (canPlay && !dim) Modifier.tapClickable(label = if (lifted) "Опустить" else "Выбрать") {
                    selected.value = if (lifted) null else c
                } else Modifier,
            )
            .hand21Semantics(c),
        contentAlignment = Alignment.TopStart,
    ) {
        if (lifted) {
            Box(
                Modifier
                    .matchParentSize()
                    .hand21LiftScale()
                    .shadow(
                        s.d(16f),
                        RoundedCornerShape(s.d(10f)),
                        ambientColor = Color(0xFFF2C14E),
                        spotColor = Color(0xFFF2C14E),
                    )
                    .border(s.d(2.5f), Color(0xFFF2C14E), RoundedCornerShape(s.d(10f))),
            )
        }
        // The back is shown during the first half of the flip.
        TableCard(
            face = if (flip.value < 0.5f) CardFace.Back(b.deckOf(me)) else CardFace.Side(c, b.deckOf(me)),
            width = s.d(66f),
            dim = dim,
            lifted = lifted,
        )
    }
}

private fun hand21PlaySelected(
    onPlay: (String, Char?) -> Unit,
    sel: String,
    sign: Char?,
    selected: MutableState<String?>,
) {
    // Clears the selection before reporting the play, the reverse of the order in Hand21's chips.
    selected.value = null
    onPlay(sel, sign)
}

private fun playChipSemantics(word: String, after: Int, receiver: SemanticsPropertyReceiver) {
    // Reads as Сыграть, the word, then будет and the resulting total.
    receiver.contentDescription = "Сыграть " + word + ", будет " + after
    receiver.role = Role.Button
}

/** One card of the own hand as dealt: turning face up while [flip] runs, lifted when picked. */
@Composable
private fun HandCard21(s: Stage, b: Board21, me: Int, c: String, flip: Float, dim: Boolean, lifted: Boolean, m: Modifier) {
    // Same flip squeeze as hand21FlipScale, computed from the plain Float flip that Hand21 passes
    // in.
    Box(m.graphicsLayer { scaleX = if (flip < 1f) abs(1f - 2f * flip).coerceAtLeast(0.02f) else 1f }.hand21Semantics(c)) {
        if (lifted) Box(
            Modifier.matchParentSize().hand21LiftScale()
                .shadow(s.d(16f), RoundedCornerShape(s.d(10f)), ambientColor = Color(0xFFF2C14E), spotColor = Color(0xFFF2C14E))
                .border(s.d(2.5f), Color(0xFFF2C14E), RoundedCornerShape(s.d(10f))),
        )
        // The face switches from back to front at flip 0.5, where scaleX is narrowest, so the swap
        // is hard to see.
        TableCard(if (flip < 0.5f) CardFace.Back(b.deckOf(me)) else CardFace.Side(c, b.deckOf(me)), s.d(66f), dim = dim, lifted = lifted)
    }
}
