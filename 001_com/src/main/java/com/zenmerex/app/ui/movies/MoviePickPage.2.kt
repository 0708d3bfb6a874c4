package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Hint

// Колода на странице выбора: верхняя карта со свайпом, следующая под ней,
// состояния загрузки, ошибки и пустой ленты, ниже — кнопки статуса.
@Composable
private fun Deck(
    client: HappierClient,
    deck: MovieDeck,
    mode: MovieDeck.Mode,
    modifier: Modifier,
    onFilters: () -> Unit,
    onShare: (FoundMovie) -> Unit,
    onOpen: (MovieDeck.Card) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val state by deck.state.collectAsState()
    val top = state.cards.firstOrNull()
    // Keyed on the top card's key, so each new top card starts with fresh swipe state instead of
    // inheriting the drag of the swiped-away one.
    val swipe = remember(top?.key) { SwipeState() }
    Column(modifier.padding(top = 8.dp)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters: a card shows even while loading, and loading hides a stale
            // error.
            if (top != null) {
                // Следующая карта лежит под верхней.
                val next = state.cards.getOrNull(1)
                if (next != null) {
                    // Box draws later children on top, so the next card must be emitted before
                    // SwipeCard to lie beneath it.
                    Box(
                        Modifier.fillMaxSize().padding(horizontal = 6.dp)
                            .graphicsLayer { deckGraphicsLayer(this) },
                    ) {
                        // The existing entry is passed only for a card marked again; otherwise
                        // null.
                        DeckCard(next.film, client, null, again = next.existing.takeIf { next.again })
                    }
                }
                SwipeCard(
                    key = top.key,
                    swipe = swipe,
                    again = top.again,
                    onStatus = remember(deck, top) { { s -> deckOnStatus(deck, top, s) } },
                    onOpen = remember(onOpen, top) { { onOpen(top) } },
                ) {
                    deckCardContent(top, client, onOpen, onShare)
                }
            } else if (state.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Hint("Подбираю фильмы…")
                }
            } else if (state.error != null) {
                // state comes through a delegate, so state.error cannot be smart-cast to non-null
                // and needs the fallback.
                EmptyState(Icons.Outlined.Movie, "Фильмы не загрузились", state.error ?: "",
                    Modifier.align(Alignment.Center), actionLabel = "Повторить",
                    onAction = remember(deck) { { deck.fill() } })
            } else if (mode == MovieDeck.Mode.Unsure) {
                // Пустой разбор: объясняем, откуда фильмы здесь появятся.
                EmptyState(Icons.AutoMirrored.Outlined.HelpOutline, "Разбирать нечего",
                    "Фильмы, про которые вы не помните, смотрели или нет, появятся здесь.",
                    Modifier.align(Alignment.Center))
            } else if (!state.ended) {
                EmptyState(Icons.Outlined.Movie, "Новых пока не нашлось",
                    "Всё, что попалось, уже есть в ваших списках. Поищем дальше?",
                    Modifier.align(Alignment.Center), actionLabel = "Искать дальше",
                    onAction = remember(deck) { { deck.fill() } })
            } else if (deck.filter.chosen) {
                // Под фильтр больше нечего — ведём в фильтры.
                EmptyState(Icons.Outlined.Tune, "Под фильтр больше нет фильмов",
                    "Всё, что подошло, уже в ваших списках или отложено — отложенное вернётся позже." +
                        if (!deck.filter.yearsChosen && !deck.filter.namesChosen)
                            " Фильмы старше 35 лет — если выбрать годы."
                        else "",
                    Modifier.align(Alignment.Center), actionLabel = "Изменить фильтр",
                    onAction = onFilters)
            } else {
                EmptyState(Icons.Outlined.Movie, "Новые фильмы кончились",
                    "Фильмы постарше — в фильтрах: выберите годы, жанр или актёра.",
                    Modifier.align(Alignment.Center), actionLabel = "Фильтры",
                    onAction = onFilters)
            }
        }
        // The buttons drive the same swipe state as the card; with no top card the action does
        // nothing.
        StatusButtons(
            own = null,
            onAction = remember(top, scope, swipe) {
                { s -> top?.let { deckSwipeStatus(it, scope, swipe, s) } }
            },
            modifier = Modifier.padding(top = 8.dp),
            busy = false,
        )
        // The attribution line shows in every state, including the empty ones.
        AppText(
            "Каталог — Викиданные (CC0). Описание и картинка — Википедия (CC BY-SA).",
            Modifier.padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 8.dp),
            MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
