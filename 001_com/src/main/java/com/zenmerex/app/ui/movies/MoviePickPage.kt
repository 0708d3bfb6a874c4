package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.movies.MovieStore
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.clearFoot

/**
 * Подбор фильма: переключатель колод «Новые · Не помню», колода карточек и лист фильтра.
 */

private val NO_CATALOG = LoadedCatalog(emptyList())

@Composable
fun MoviePickPage(
    client: HappierClient,
    catalog: CatalogLoad,
    decks: Decks,
    /** Колода, с которой открывается подбор. */
    start: MovieDeck.Mode,
    onBack: () -> Unit,
    /** Открыть фильм с карточки колоды. */
    onOpen: (MovieDeck.Mode, MovieDeck.Card) -> Unit,
    filter: MovieFilter = MovieFilter(),
    onFilter: (MovieFilter) -> Unit = {},
) {
    // This runs once when the page enters composition. A retry after a failure goes through the
    // error state's action.
    LaunchedEffect(Unit) { catalog.ensure() }
    val sealed by client.movies.items.collectAsState()
    val passes by client.movies.passes.collectAsState()

    // Сколько фильмов «Не помню» ещё не скрыто — для подписи переключателя.
    val catalogNow = catalog.catalog
    // Passes are a key because hidden() depends on them. Without that key, hiding a film would
    // leave the switch label stale.
    val unsure = remember(sealed, passes, catalogNow) {
        sealed.values.map { it.item }
            .filter { it.state == MovieStatus.Unsure }
            .count { m ->
                !client.movies.hidden(MovieDeck.Card(MovieDeck.described(m, catalog.catalog), m).passKeys)
            }
    }
    // Режим хранится по имени, чтобы пережить пересоздание экрана.
    var modeName by rememberSaveable { mutableStateOf(start.name) }
    // The saved name always comes from an enum constant (start or a segment), so valueOf does not
    // throw here.
    val mode = MovieDeck.Mode.valueOf(modeName)
    // With no catalog, only the Unsure deck falls back to an empty catalog when loading has
    // failed, so it still opens from stored films. The New deck stays null and the page shows the
    // error instead.
    val loaded = catalog.catalog ?: if (mode == MovieDeck.Mode.Unsure && catalog.problem != null) NO_CATALOG else null
    // Keyed on mode, catalog and filter, so a filter change or a finished catalog load builds a
    // fresh deck from decks.
    val deck = remember(mode, loaded, filter) { loaded?.let { decks.of(mode, it, filter) } }
    // Undo stays disabled while there is no deck.
    val canUndo = deck?.state?.collectAsState()?.value?.canUndo ?: false
    var filtering by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf<FoundMovie?>(null) }
    val scope = rememberCoroutineScope()
    // The index is rebuilt only when stored films change, not on every filter change.
    val index = remember(sealed) { MovieIndex(sealed.values.map { it.item }) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .clearFoot(),
    ) {
        PageBar("Подбор", onBack, compact = true) {
            UndoButton(canUndo) { deck?.undo() }
            BarButton(
                Icons.Filled.FilterAlt,
                "Изменить фильтр",
                tinted = mode == MovieDeck.Mode.New && filter != MovieFilter(),
            ) {
                filtering = true
            }
        }
        Column(
            Modifier
                .weight(1f)
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            // The deck being left is told before the mode name changes, so it is always the old
            // mode that gets passed to leave().
            SegmentedControl(
                listOf(
                    MovieDeck.Mode.New to "Новые",
                    MovieDeck.Mode.Unsure to if (unsure > 0) "Не помню · $unsure" else "Не помню",
                ),
                mode,
                modifier = Modifier.fillMaxWidth(),
                onChange = {
                    decks.leave(mode)
                    modeName = it.name
                },
            )
            // Строка с описанием действующего фильтра «Новых» и кнопкой его сброса.
            if (mode == MovieDeck.Mode.New && filter != MovieFilter()) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(role = Role.Button, onClickLabel = "Изменить фильтр") { filtering = true }
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.FilterAlt, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                        AppText(
                            filter.words().replaceFirstChar { it.uppercase() },
                            Modifier.padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Resetting hands the default filter up, and the new filter then rebuilds the
                    // deck through its remember key.
                    IconButton(onClick = { onFilter(MovieFilter()) }) {
                        Icon(Icons.Filled.Close, null)
                    }
                }
            }
            // Deck first, then the load error, then a skeleton while the catalog is still loading.
            if (deck != null) {
                Deck(
                    client = client,
                    deck = deck,
                    mode = mode,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    onFilter = { filtering = true },
                    onShare = { sharing = it },
                    onOpen = { card -> onOpen(mode, card) },
                )
            } else if (catalog.problem != null) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    EmptyState(
                        icon = Icons.Outlined.Movie,
                        title = "Каталог не загрузился",
                        message = catalog.problem ?: "",
                        actionLabel = "Повторить",
                        onAction = { catalog.ensure() },
                    )
                }
            } else {
                // Каталог ещё грузится.
                Box(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) {
                    CardSurface(Modifier.fillMaxSize()) { SkeletonCard() }
                }
            }
        }
    }
    if (filtering) {
        MovieFilterSheet(
            filter,
            { f -> catalog.catalog?.let { pickable(client.movies, it, f, index) } ?: 0 },
            onFilter,
            { filtering = false },
        ) { word, chosen -> catalog.suggest(word, chosen) }
    }
    sharing?.let { film ->
        FilmShareSheet(client = client, film = film, scope = scope, onSharing = {}, onDismiss = { sharing = null })
    }
}

/** Сколько отобранных фильтром фильмов каталога ещё не скрыто. */
fun pickable(
    store: MovieStore,
    catalog: LoadedCatalog,
    filter: MovieFilter,
    index: MovieIndex,
): Int = catalog.chosen(filter)
    .count { f ->
        val item = index.find(f)
        val pass = MovieDeck.Card(f, item).passKeys
        // A film found in the index but still unmarked is counted like a film with no entry at
        // all.
        if (item != null && !item.unmarked) {
            // Отмеченный фильм: «Skip» сверяется со своей отметкой, просмотренный — только без «только непросмотренные».
            if (item.state == MovieStatus.Skip) !store.hidden(pass, filter.chosen, item)
            else !filter.onlyUnseen && item.state.seen && !store.hidden(pass, filter.chosen)
        } else {
            !store.hidden(pass, filter.chosen)
        }
    }
