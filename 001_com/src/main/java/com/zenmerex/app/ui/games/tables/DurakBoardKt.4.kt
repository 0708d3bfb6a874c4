package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableView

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
