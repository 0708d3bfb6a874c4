package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.IconButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun filterIcon(filter: MovieFilter) {
    val description = if (filter.chosen) "Фильтры: выбраны" else "Фильтры"
    // The icon is highlighted whenever something is chosen or the unseen-only restriction is off.
    // The muted tint appears only when nothing is chosen and onlyUnseen is on.
    val tint = if (filter.chosen || !filter.onlyUnseen) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(Icons.Outlined.Tune, description, tint = tint)
}

@Composable
private fun RowScope.pageBarActions(
    canUndo: Boolean,
    deck: MovieDeck?,
    mode: MovieDeck.Mode,
    filtering: MutableState<Boolean>,
    filter: MovieFilter,
) {
    if (canUndo && deck != null) IconButton(onClick = deck::undo) {
        Icon(Icons.AutoMirrored.Outlined.Undo, "Отменить")
    }
    // Filters are offered only in New mode.
    if (mode == MovieDeck.Mode.New) {
        IconButton(onClick = { filtering.value = true }) { filterIcon(filter) }
    }
}

private fun modeChosen(mode: MovieDeck.Mode, decks: Decks, modeName: MutableState<String>, it: MovieDeck.Mode) {
    // The Unsure deck is dropped only when switching into it from another mode. Selecting Unsure
    // again while already in it keeps the current deck.
    if (it == MovieDeck.Mode.Unsure && it != mode) decks.drop(it)
    modeName.value = it.name
}

private fun shareFilm(sharing: MutableState<FoundMovie?>, it: FoundMovie) {
    sharing.value = it
}

private fun openCard(onOpen: (MovieDeck.Mode, MovieDeck.Card) -> Unit, mode: MovieDeck.Mode, card: MovieDeck.Card) {
    onOpen(mode, card)
}

/** Сколько фильмов можно выбрать с этим фильтром; null — каталог не загружен. */
private fun pickableCount(
    catalog: CatalogLoad,
    client: HappierClient,
    index: MovieIndex,
    f: MovieFilter,
): Int? = catalog.catalog?.let { pickable(client.movies, it, f, index) }

private fun suggestNames(catalog: CatalogLoad, q: String, chosen: List<String>): List<String> =
    catalog.catalog?.names?.suggest(q, chosen = chosen) ?: emptyList()

/** Уменьшает карточку до 95%. */
private fun scaleCard(graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.scaleX = 0.95f
    graphicsLayer.scaleY = 0.95f
}

/** Записывает ответ на верхнюю карточку. */
private fun answerCard(deck: MovieDeck, top: MovieDeck.Card, status: MovieStatus) {
    deck.answer(top.key, status)
}

/** Верхняя карточка колоды: открыть, «смотреть ещё», поделиться. */
@Composable
private fun deckCardSlot(
    top: MovieDeck.Card,
    client: HappierClient,
    onOpen: (MovieDeck.Card) -> Unit,
    onShare: (FoundMovie) -> Unit,
) {
    DeckCard(
        film = top.film,
        client = client,
        onOpen = remember(onOpen, top) { { onOpen(top) } },
        again = top.existing?.takeIf { top.again },
        onShare = remember(onShare, top) { { onShare(top.film) } },
    )
}

private fun swipeFeedback(top: MovieDeck.Card?, scope: CoroutineScope, swipe: SwipeState, s: MovieStatus) {
    // Without a top card nothing animates. With one, the swipe runs in scope, so this call returns
    // at once.
    if (top != null) scope.launch { swipe.animateSwipe(s) }
}
