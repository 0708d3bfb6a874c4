/*
 * Runs the movies section as a back stack of places (home, shelf, pick, find and film card) kept
 * in a saveable list. The last entry is what AnimatedContent shows, and its depth sets the
 * direction of the transition. go pushes a place. goBack pops one, drops that page's saved state
 * through pageKey, clears the decks when leaving a pick page, and hands control to onBack when
 * only the root is left. Store flows are collected here once and passed down, while keyed effects
 * run one-off work: opening a link, moving films from plans, healing storage and linking films to
 * the catalog.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.ClearOfBars
import com.zenmerex.app.ui.depthTransition
import kotlinx.coroutines.delay

/**
 * Фильмы: стек мест — главная, полка, подбор, поиск и карточка фильма.
 */
@Composable
fun MoviesScreen(
    client: HappierClient,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    prefs: AppPrefs? = null,
    open: Pair<FilmLinks.Link, Long>? = null,
) {
    // stored maps an id to an entry whose item is the film. The items, byId and index values below
    // are recomputed only when this map changes.
    val stored by client.movies.items.collectAsState()
    val loaded by client.movies.loaded.collectAsState()
    val waiting by client.movies.waiting.collectAsState()
    val plans by client.plans.items.collectAsState()
    val plansLoaded by client.plans.loaded.collectAsState()

    // This scope belongs to this composition and is shared by CatalogLoad and Decks, so their
    // coroutines end when the screen leaves.
    val scope = rememberCoroutineScope()
    // Стек мест переживает пересоздание экрана; состояние страниц держит pages.
    val stack = rememberSaveable(saver = PlacesSaver) { mutableStateListOf<MoviesPlace>(MoviesPlace.Home) }
    // Entries are keyed by pageKey, and goBack removes them for popped pages.
    val pages = rememberSaveableStateHolder()
    // catalog and decks are only remembered, not saved, so unlike the stack they are rebuilt after
    // recreation.
    val catalog = remember { CatalogLoad(client, scope) }
    val decks = remember { Decks(client, scope) }

    // MoviesHome shows the notice and clears it through onNoticeRead.
    var notice by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the edit sheet. A null movie means a new film is being added.
    var editing by remember { mutableStateOf<MovieEdit?>(null) }

    // Фильтр подбора берётся из настроек.
    var filter by remember { mutableStateOf(MovieFilter.decode(prefs?.movieFilter)) }
    // По умолчанию — плитка. Что запомнил — то и открывается.
    var grid by remember { mutableStateOf(prefs?.movieGrid ?: true) }

    // Holds the number of the last open request that was handled, and survives recreation so the
    // same request is not pushed again.
    var opened by rememberSaveable { mutableStateOf<Long?>(null) }
    LaunchedEffect(open) {
        val (link, n) = open ?: return@LaunchedEffect
        // Example: open carries number 5. On the first run opened is null, so the card is pushed
        // and opened becomes 5. After recreation the effect runs again with 5 and stops. A request
        // numbered 6 pushes a new card.
        if (opened != null && n == opened) return@LaunchedEffect
        opened = n
        go(stack, MoviesPlace.Film(title = link.title, wikidata = link.wikidata, year = link.year, kinopoiskId = link.kinopoiskId, imdbId = link.imdbId))
    }

    var moveTried by remember { mutableStateOf(false) }
    // «Хочу посмотреть» из «Планов» — один раз, когда обе стороны прочитаны.
    LaunchedEffect(loaded, plansLoaded) {
        // Waits until both the movies and the plans are loaded. moveTried limits the attempt to
        // one per composition.
        if (moveTried || !loaded || !plansLoaded) return@LaunchedEffect
        moveTried = true
        // moveTried is already set, so a failure here is not retried, and no notice is shown.
        val moved = runCatching { client.movies.moveFromPlans(plans.values.map { it.item }) }
            .getOrNull() ?: return@LaunchedEffect
        // Example: 2 films added and 1 filled in gives 3, so the notice is shown. If both are 0,
        // it stays silent.
        val home = moved.added + moved.filled
        if (home > 0) {
            notice = "Перенесли из «Планов» ${films(home)}. Заметка осталась на месте."
        }
    }

    // Чистка хранилища — с задержкой, когда фильмы уже загружены.
    LaunchedEffect(stored, loaded) {
        // Nothing is healed before loading finishes or while the store is empty.
        if (!loaded || stored.isEmpty()) return@LaunchedEffect
        // The effect is keyed on stored, so each change cancels a pending delay and starts it
        // again. heal runs only after 1.5 s without changes.
        delay(1_500)
        // Errors from heal are swallowed.
        runCatching { client.movies.heal() }
    }

    // Каталог грузим сразу при входе.
    LaunchedEffect(Unit) { catalog.ensure() }

    // Фильмы без ссылки на каталог привязываем, как только каталог есть.
    val missingLinks = stored.values.count { it.item.wikidata == null }
    val cat = catalog.catalog
    // The effect reruns when the count of films without a wikidata link changes, and stops once
    // that count reaches 0.
    LaunchedEffect(loaded, cat, missingLinks) {
        if (!loaded || cat == null || missingLinks == 0) return@LaunchedEffect
        runCatching { client.movies.linkAll(cat) }
            .onFailure { AppLog.w("Movies", "the films were not tied to the catalog", it) }
    }

    // Back handling is enabled only above the root, so at Home the system back is not intercepted
    // here.
    val deep = stack.size > 1
    BackHandler(deep) { goBack(stack, onBack, pages, decks) }

    // Плоский список фильмов, словарь по id и индекс для поиска.
    val items = remember(stored) { stored.values.map { it.item } }
    // FilmPage uses this id lookup to find the stored film behind a card.
    val byId = remember(stored) { stored.mapValues { it.value.item } }
    val index = remember(items) { MovieIndex(items) }

    // Depth is the stack size minus one, so Home alone is depth 0. A deeper target animates
    // forward and a shallower one animates back.
    val shown = Shown(stack.last(), stack.size - 1)

    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
        AnimatedContent(
            targetState = shown,
            transitionSpec = { depthTransition(targetState.depth > initialState.depth) },
            label = "movies",
        ) { at ->
            // Своё сохраняемое состояние у каждой страницы.
            pages.SaveableStateProvider(pageKey(at.depth, at.place)) {
            // Copied into a local value so the when branches can smart-cast it.
            val place = at.place
            when (place) {
                // Every entry point from Home pushes a new place, and Home itself is never popped.
                MoviesPlace.Home -> MoviesHome(
                    client, catalog.catalog, items, loaded, waiting,
                    notice = notice, onNoticeRead = { notice = null },
                    onBack = onBack,
                    onPick = { go(stack, MoviesPlace.Pick(MovieDeck.Mode.New)) },
                    onShelf = { shelf -> go(stack, MoviesPlace.Shelf(shelf)) },
                    onFind = { go(stack, MoviesPlace.Find(MovieShelf.Watched)) },
                    onSearch = { go(stack, MoviesPlace.Find(MovieShelf.Watched, search = true)) },
                )
                is MoviesPlace.Shelf -> MovieShelfPage(
                    client, catalog.catalog, place.shelf, items, loaded,
                    onBack = { goBack(stack, onBack, pages, decks) },
                    onOpen = { m -> go(stack, MoviesPlace.Film(id = m.id, wikidata = m.wikidata, title = m.title, year = m.year)) },
                    onFind = { shelf -> go(stack, MoviesPlace.Find(shelf)) },
                    onPick = { mode -> go(stack, MoviesPlace.Pick(mode)) },
                    grid = grid,
                    onGrid = { on -> grid = on; prefs?.movieGrid = on },
                )
                is MoviesPlace.Pick -> ClearOfBars {
                    // The pick page gets the whole CatalogLoad and Decks rather than a snapshot,
                    // and it reports filter changes back up. Filter changes are written to prefs,
                    // or cleared when they equal the default MovieFilter().
                    MoviePickPage(
                        client, catalog, decks, place.mode,
                        onBack = { goBack(stack, onBack, pages, decks) },
                        onOpen = { mode, card ->
                            go(stack, MoviesPlace.film(card.film, card.existing, deck = card.key, mode = mode))
                        },
                        filter = filter,
                        onFilter = { value ->
                            filter = value
                            prefs?.movieFilter = value.takeIf { it != MovieFilter() }?.encode()
                        },
                    )
                }
                is MoviesPlace.Find -> MovieFindPage(
                    client, catalog, place.shelf, items, loaded, index,
                    search = place.search,
                    onBack = { goBack(stack, onBack, pages, decks) },
                    onOpen = { film, mine -> go(stack, MoviesPlace.film(film, mine)) },
                    onManual = { title -> editing = MovieEdit(movie = null, title = title, status = place.shelf.status) },
                )
                is MoviesPlace.Film -> FilmPage(
                    client, place, byId, index, catalog, decks,
                    onBack = { goBack(stack, onBack, pages, decks) },
                    onEdit = { m -> editing = MovieEdit(m, m.title, m.state) },
                )
            }
            }
        }
    }

    // The sheet is drawn outside AnimatedContent, so it overlays whichever page is on top. Only a
    // newly added film opens its card after saving.
    editing?.let { edit ->
        MovieEditSheet(
            client, edit.movie, edit.title, edit.status,
            onSaved = { saved ->
                // Только что добавленный фильм сразу открываем.
                if (edit.movie == null) go(stack, MoviesPlace.Film(id = saved.id, title = saved.title, year = saved.year))
            },
            onOpen = { film, mine -> go(stack, MoviesPlace.film(film, mine)) },
            onDismiss = { editing = null },
        )
    }
}

// ── Карточка ────────────────────────────────────────────────────────────────

@Composable
private fun FilmPage(
    client: HappierClient,
    place: MoviesPlace.Film,
    stored: Map<String, MovieItem>,
    index: MovieIndex,
    catalog: CatalogLoad,
    decks: Decks,
    onBack: () -> Unit,
    onEdit: (MovieItem) -> Unit,
) {
    // The card requests the catalog again when it first composes, in the same way the screen does
    // on entry.
    LaunchedEffect(Unit) { catalog.ensure() }
    val cat = catalog.catalog

    // When mode is null, deck and top stay null and answers go straight to the store.
    val mode = place.mode
    // Пришли из подбора — берём верхнюю карту колоды, если это та самая.
    val deck = mode?.let { decks.existing(it) }
    // top is kept only if the deck head still has this card's key. Example: the card was opened
    // for key A, but the deck now starts with B, so top is null and the film is resolved from the
    // store or the catalog.
    val top = deck?.state?.collectAsState()?.value?.cards?.firstOrNull()?.takeIf { it.key == place.deck }
    // Looks up the film by id first, then falls back to the first stored film with the same
    // wikidata id.
    val known = place.id?.let { stored[it] }
        ?: place.wikidata?.let { wd -> stored.values.firstOrNull { it.wikidata == wd } }
    // The film comes from the first source that has it: the deck card, then the stored film
    // described with the catalog, then the catalog entry, and finally a bare film built from the
    // place's own fields.
    val film = top?.film
        ?: known?.let { MovieDeck.described(it, cat) }
        ?: place.wikidata?.let { cat?.film(it) }
        ?: FoundMovie(title = place.title, year = place.year, wikidata = place.wikidata, kinopoiskId = place.kinopoiskId, imdbId = place.imdbId)
    // A film found in the store wins. Otherwise the index tries to match the resolved film.
    val mine = known ?: index.find(film)

    MovieCardPage(
        client, cat, film, mine,
        onBack = onBack,
        onEdit = onEdit,
        onRemoved = onBack,
        onStatus = { status ->
            // Ответ на верхнюю карту колоды уходит в колоду, иначе — в хранилище фильмов.
            if (deck != null && top != null) {
                // Checks the deck head again at tap time, because the deck may have moved on while
                // the card was open.
                if (deck.state.value.cards.firstOrNull()?.key == top.key) {
                    // The answer is recorded in the deck and the card closes. This is the only
                    // branch that pops the stack.
                    deck.answer(top.key, status, explicit = true)
                    onBack()
                } else {
                    // The deck has moved on, so the answer goes to the store and the card stays
                    // open.
                    client.movies.answerSoon(film, status, mine?.id)
                }
            } else {
                client.movies.answerSoon(film, status, mine?.id)
            }
        },
    )
}

// ── Навигация ───────────────────────────────────────────────────────────────

private val PlacesSaver = listSaver<SnapshotStateList<MoviesPlace>, String>(
    save = { it.map(MoviesPlace::code) },
    restore = { codes ->
        codes.mapNotNull(MoviesPlace::of).ifEmpty { listOf(MoviesPlace.Home) }.toMutableStateList()
    },
)

/** Каждой странице — свои локальные снимки; глубина ровно как в стеке. */
private fun pageKey(depth: Int, place: MoviesPlace): String =
    "$depth/${MoviesPlace.code(place)}"

/**
 * Duplicate places are allowed. They still get distinct page keys because their depths differ.
 */
private fun go(stack: SnapshotStateList<MoviesPlace>, place: MoviesPlace) {
    stack += place
}

private fun goBack(
    stack: SnapshotStateList<MoviesPlace>,
    onBack: (() -> Unit)?,
    pages: SaveableStateHolder,
    decks: Decks,
) {
    // At the root this calls onBack, and does nothing when onBack is null.
    if (stack.size <= 1) return onBack?.invoke() ?: Unit
    // The key is computed from the stack size after removal, which equals the depth of the popped
    // page. Example: popping Shelf from [Home, Shelf] leaves a size of 1, which matches the depth
    // 1 it was shown at.
    val gone = stack.removeAt(stack.lastIndex)
    // Снятая страница больше не вернётся — её состояние не нужно.
    pages.removeState(pageKey(stack.size, gone))
    // Ушли с подбора — колоды сбрасываем.
    if (gone is MoviesPlace.Pick) decks.clear()
}
