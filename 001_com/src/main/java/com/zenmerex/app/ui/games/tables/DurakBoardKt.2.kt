package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableView
import kotlin.math.cos
import kotlin.math.sin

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
) = CardFace(cardId, width, faceDown = faceDown, ghost = ghost, pulse = pulse,
    onClick = onClick, modifier = modifier, deck = deck)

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
