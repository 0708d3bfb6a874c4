package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableView
import kotlinx.coroutines.delay

@Composable
private fun BoxScope.BoutGone(s: Stage, v: TableView, lay: LayoutD,
    places: List<Offset>, spots: Map<Int, SpotD>, still: Boolean, common: DeckArt, b: BoardD) {
    data class Last(val first: Int, val second: List<Durak.Pair>, val third: List<Offset>, val defender: Int)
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
        val taker = v.defender.takeIf { !beaten }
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
