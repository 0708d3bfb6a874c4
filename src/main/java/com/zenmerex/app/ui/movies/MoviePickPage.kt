/*
 * Renders a movie-picking screen that switches between a deck of new films and a deck of films the
 * user is unsure about, and also shows a filter sheet and a share sheet. MoviePickPage collects
 * the stored movie items and passes from the client and derives an unsure count and a MovieIndex
 * from them. It then asks Decks for the deck that matches the current mode, loaded catalog and
 * filter. Deck draws that deck's state. SwipeCard and swipeCardContent move the top card through a
 * SwipeState and report the chosen status to answerCard. The status buttons below the deck fling
 * the same SwipeState instead of answering directly, and pickable counts the films a filter would
 * still offer for the filter sheet.
 */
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
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.graphicsLayer
import com.zenmerex.app.ui.Hint
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MoviePass
import com.zenmerex.app.core.movies.MovieName
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.max
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

/**
 * Подбор фильма: переключатель колод «Новые · Не помню», колода карточек и лист фильтра.
 */

private val NO_CATALOG = LoadedCatalog(emptyList())

/**
 * The caller owns the filter: the page reads `filter` and reports changes through onFilter, so the
 * filter row and the deck only change once the caller passes a new value back. A deck exists only
 * when a catalog is available. The Unsure mode is the exception, because it gets an empty catalog
 * after a failed load.
 */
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
    // Keyed on Unit, this runs once while the page stays in composition. Later loads come only
    // from the retry action, which calls ensure again.
    LaunchedEffect(Unit) { catalog.ensure() }
    // Collecting both flows as state means the unsure count and the index recompute whenever a
    // stored item or pass changes.
    val sealed by client.movies.items.collectAsState()
    val passes by client.movies.passes.collectAsState()

    // Сколько фильмов «Не помню» ещё не скрыто — для подписи переключателя.
    val catalogNow = catalog.catalog
    // `passes` is a key even though the block does not read it, so a newly stored pass recounts
    // through hidden(). For example, three Unsure items with one hidden give the label "Не помню ·
    // 2", and zero gives the plain label.
    val unsure = remember(sealed, passes, catalogNow) {
        sealed.values.map { it.item }
            .filter { it.state == MovieStatus.Unsure }
            .count { m ->
                !client.movies.hidden(MovieDeck.Card(MovieDeck.described(m, catalog.catalog), m).passKeys)
            }
    }
    // Режим хранится по имени, чтобы пережить пересоздание экрана.
    val modeNameState = rememberSaveable { mutableStateOf(start.name) }
    var modeName by modeNameState
    // The saved name is always start.name or a name written by modeChosen, so valueOf resolves it
    // back to a Mode constant.
    val mode = MovieDeck.Mode.valueOf(modeName)
    // Without a catalog, New mode gets null and shows the error or the skeleton. Unsure mode falls
    // back to the empty NO_CATALOG once loading reports a problem, so its deck still appears after
    // a failed load.
    val loaded = catalog.catalog ?: if (mode == MovieDeck.Mode.Unsure && catalog.problem != null) NO_CATALOG else null
    // The deck is asked for again whenever the mode, the loaded catalog or the filter changes. It
    // stays null until one of the branches above yields a catalog.
    val deck = remember(mode, loaded, filter) { loaded?.let { decks.of(mode, it, filter) } }
    // canUndo is false while there is no deck, so the undo action is hidden.
    val canUndo = deck?.state?.collectAsState()?.value?.canUndo ?: false
    // The MutableState object is kept whole so that pageBarActions can open the filter sheet by
    // setting its value.
    val filteringState = remember { mutableStateOf(false) }
    var filtering by filteringState
    // A non-null film opens FilmShareSheet, and dismissing the sheet sets this back to null.
    var sharing by remember { mutableStateOf<FoundMovie?>(null) }
    val scope = rememberCoroutineScope()
    // Rebuilt only when the stored items change. pickable uses it to find the stored item, if any,
    // for each catalog film.
    val index = remember(sealed) { MovieIndex(sealed.values.map { it.item }) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .clearFoot(),
    ) {
        // The bar actions depend on the deck, its undo state and the mode, so they recompose with
        // them.
        PageBar("Подбор", onBack, compact = true) {
            pageBarActions(canUndo, deck, mode, filteringState, filter)
        }
        // The content column is centred and capped at 520dp wide, so wide screens keep a
        // phone-width deck.
        Column(
            Modifier
                .weight(1f)
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            // The old mode is compared with the new one before the mode name changes.
            SegmentedControl(
                listOf(
                    MovieDeck.Mode.New to "Новые",
                    MovieDeck.Mode.Unsure to if (unsure > 0) "Не помню · $unsure" else "Не помню",
                ),
                mode,
                modifier = Modifier.fillMaxWidth(),
                onChange = { modeChosen(mode, decks, modeNameState, it) },
            )
            // Строка с описанием действующего фильтра «Новых» и кнопкой его сброса.
            if (mode == MovieDeck.Mode.New && filter != MovieFilter()) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping the filter description reopens the filter sheet by setting the same
                    // flag as the bar's filter button.
                    Row(
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(role = Role.Button, onClickLabel = "Изменить фильтр") { filtering = true }
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.FilterAlt, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                        // The filter's wording starts lowercase, so only its first letter is
                        // capitalised for display.
                        AppText(
                            filter.words().replaceFirstChar { it.uppercase() },
                            Modifier.padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // This reports the default MovieFilter. Once the caller passes it back, the
                    // condition above turns false and this row disappears.
                    IconButton(onClick = { onFilter(MovieFilter()) }) {
                        Icon(Icons.Filled.Close, null)
                    }
                }
            }
            // Order matters: a deck wins even if a load problem is recorded, and the error is
            // shown only when there is no deck. With neither a deck nor a problem, the catalog is
            // still loading.
            if (deck != null) {
                Deck(
                    client = client,
                    deck = deck,
                    mode = mode,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    onFilters = { filtering = true },
                    onShare = { sharing = it },
                    onOpen = { card -> onOpen(mode, card) },
                )
            } else if (catalog.problem != null) {
                // The retry action calls ensure again, and the message falls back to an empty
                // string if the problem clears between reads.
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
                    // A skeleton card stands in for the deck so the layout does not jump when the
                    // catalog arrives.
                    CardSurface(Modifier.fillMaxSize()) { SkeletonCard() }
                }
            }
        }
    }
    // The sheet's count lambda returns 0 while no catalog is loaded; otherwise it runs pickable
    // for each candidate filter. The last lambda suggests names matching the typed word, leaving
    // out the names already chosen.
    if (filtering) {
        MovieFilterSheet(
            filter,
            { f -> catalog.catalog?.let { pickable(client.movies, it, f, index) } ?: 0 },
            onFilter,
            { filtering = false },
        ) { word, chosen -> suggestNames(catalog, word, chosen) }
    }
    // The scope passed here belongs to the page, not the sheet.
    sharing?.let { film ->
        FilmShareSheet(client = client, film = film, scope = scope, onSent = {}, onDismiss = { sharing = null })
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
        // The card is built only to get its pass keys. The stored item may be null when the film
        // is not in the user's lists.
        val pass = MovieDeck.Card(f, item).passKeys
        // Example: a stored Skip film is checked against hidden() together with its item. A
        // Watched film is dropped when onlyUnseen is set, and is otherwise counted unless hidden.
        // A film that is unmarked or not stored falls to the plain hidden check below.
        if (item != null && !item.unmarked) {
            // Отмеченный фильм: «Skip» сверяется со своей отметкой, просмотренный — только без «только непросмотренные».
            if (item.state == MovieStatus.Skip) !store.hidden(pass, filter.chosen, item)
            else !filter.onlyUnseen && item.state.seen && !store.hidden(pass, filter.chosen)
        } else {
            // Films that are not stored or unmarked count whenever their pass keys are not hidden
            // under the filter's chosen flag.
            !store.hidden(pass, filter.chosen)
        }
    }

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
    // This scope runs the fling animations started by the status buttons.
    val scope = rememberCoroutineScope()
    val state by deck.state.collectAsState()
    // The first card is the top card, which is the only one that can be swiped or answered.
    val top = state.cards.firstOrNull()
    // A fresh SwipeState per top card key means the next card starts at zero offset rather than
    // inheriting the thrown offset of the previous one.
    val swipe = remember(top?.key) { SwipeState() }
    Column(modifier.padding(top = 8.dp)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (top != null) {
                // Следующая карта лежит под верхней.
                val next = state.cards.getOrNull(1)
                // The next card is drawn before the top card, so it sits underneath at 95% scale.
                // It gets no onOpen, so it fetches no details and shows no share pill.
                if (next != null) {
                    Box(
                        Modifier.fillMaxSize().padding(horizontal = 6.dp)
                            .graphicsLayer { scaleCard(this) },
                    ) {
                        // The stored item is passed only when the card is a second-chance card,
                        // which makes the rewatch note appear.
                        DeckCard(next.film, client, null, again = next.existing.takeIf { next.again })
                    }
                }
                // Remembering the callbacks on deck and card keeps them stable across
                // recompositions of the same top card.
                SwipeCard(
                    cardKey = top.key,
                    swipe = swipe,
                    again = top.again,
                    onAnswer = remember(deck, top) { { s -> answerCard(deck, top, s) } },
                    onTap = remember(onOpen, top) { { onOpen(top) } },
                ) {
                    deckCardSlot(top, client, onOpen, onShare)
                }
            } else if (state.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Hint("Подбираю фильмы…")
                }
            } else if (state.error != null) {
                // Retry calls fill on the same deck rather than building a new one.
                EmptyState(Icons.Outlined.Movie, "Фильмы не загрузились", state.error ?: "",
                    Modifier.align(Alignment.Center), actionLabel = "Повторить",
                    onAction = remember(deck) { { deck.fill() } })
            } else if (mode == MovieDeck.Mode.Unsure) {
                // Пустой разбор: объясняем, откуда фильмы здесь появятся.
                EmptyState(Icons.AutoMirrored.Outlined.HelpOutline, "Разбирать нечего",
                    "Фильмы, про которые вы не помните, смотрели или нет, появятся здесь.",
                    Modifier.align(Alignment.Center))
            } else if (!state.ended) {
                // The deck has not reached its end, so fill may still find films that are not in
                // the user's lists.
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
                // The deck has ended with no filter chosen, so the user is pointed to the filters
                // for older films.
                EmptyState(Icons.Outlined.Movie, "Новые фильмы кончились",
                    "Фильмы постарше — в фильтрах: выберите годы, жанр или актёра.",
                    Modifier.align(Alignment.Center), actionLabel = "Фильтры",
                    onAction = onFilters)
            }
        }
        // Button presses fling the top card through the shared SwipeState, so they end in the same
        // answer path as a drag. With no top card the press does nothing.
        StatusButtons(
            own = null,
            onAction = remember(top, scope, swipe) {
                { s -> swipeFeedback(top, scope, swipe, s) }
            },
            modifier = Modifier.padding(top = 8.dp),
            busy = false,
        )
        // The data sources and their licences are credited under the deck.
        AppText(
            "Каталог — Викиданные (CC0). Описание и картинка — Википедия (CC BY-SA).",
            Modifier.padding(start = 6.dp, top = 2.dp, end = 6.dp, bottom = 8.dp),
            MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The card's frame size comes from BoxWithConstraints, which swipeCardContent uses to set how far
 * a thrown card flies.
 */
@Composable
private fun SwipeCard(
    cardKey: String,
    swipe: SwipeState,
    again: Boolean,
    onAnswer: (MovieStatus) -> Unit,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The answer threshold is 96dp in pixels. For example, at a density of 2 it is 192px.
    val threshold = with(density) { 96.dp.toPx() }

    // This is reassigned on every recomposition, so the swipe always reports through the latest
    // callback.
    swipe.onAnswer = onAnswer

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        swipeCardContent(swipe, threshold, cardKey, scope, onTap, content, again)
    }
}

/** The swipe-choice stamp. With no status to show it reads a neutral "Не сейчас". On the
 *  second-chance card Want and Rewatch both show as Rewatch; any other status shows the
 *  neutral stamp. */
@Composable
private fun Stamp(status: MovieStatus, again: Boolean, modifier: Modifier) {
    // Example: on a second-chance card, Want is stamped as Rewatch and Skip becomes null, so the
    // neutral "Не сейчас" stamp in the neutral colour appears.
    val shown = if (!again) status
                else if (status == MovieStatus.Want || status == MovieStatus.Rewatch) MovieStatus.Rewatch
                else null
    val color = shown?.let { statusColor(it) } ?: MaterialTheme.colorScheme.onSurfaceVariant
    val title = shown?.title ?: "Не сейчас"
    AppText(
        title.uppercase(),
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
            .border(2.dp, color, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        color = color, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * Watched and Rewatch share the tertiary colour. The when covers each MovieStatus case, so it
 * needs no else.
 */
@Composable
fun statusColor(status: MovieStatus): Color = when (status) {
    MovieStatus.Want -> MaterialTheme.colorScheme.primary
    MovieStatus.Skip -> MaterialTheme.colorScheme.error
    MovieStatus.Watched, MovieStatus.Rewatch -> MaterialTheme.colorScheme.tertiary
    MovieStatus.Unsure -> MaterialTheme.colorScheme.secondary
}

/** A deck card for [film], built from the facts given by [rememberFilmFacts]; details are
 *  requested only when the card can be opened. */
@Composable
private fun DeckCard(
    film: FoundMovie,
    client: HappierClient,
    onOpen: (() -> Unit)?,
    again: MovieItem? = null,
    onShare: (() -> Unit)? = null,
) {
    // Details are fetched only for a card that can be opened, which keeps the background card from
    // fetching.
    val f = rememberFilmFacts(film, client, fetchDetails = onOpen != null)
    CardSurface(modifier = Modifier.fillMaxSize()) {
        DeckCardContent(f, film, onOpen, onShare, again)
    }
}

// Readers of the stored watchlist and pass maps held in state.
private fun storedMovies(stored: State<Map<String, SealedKvItems.Stored<MovieItem>>>): Map<String, SealedKvItems.Stored<MovieItem>> =
    stored.value
/**
 * This unwraps the passes state into the current stored pass map, in the same way as storedMovies.
 */
private fun storedPasses(passes: State<Map<String, SealedKvItems.Stored<MoviePass>>>): Map<String, SealedKvItems.Stored<MoviePass>> =
    passes.value

/**
 * The swipe card's frame: the card is moved and tilted by the [swipe] offset in a graphics
 * layer, takes drags through pointer input and taps through a click, and shows a stamp for
 * the status it is pulled or thrown towards.
 */
@Composable
private fun BoxWithConstraintsScope.swipeCardContent(
    swipe: SwipeState,
    threshold: Float,
    cardKey: String,
    scope: CoroutineScope,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
    again: Boolean,
) {
    // The frame size converts to pixels here, so the fly-off distance follows the card's actual
    // size on screen.
    val density = LocalDensity.current
    // The fly-off target: comfortably past the frame edge.
    swipe.far = with(density) { maxOf(maxWidth, maxHeight).toPx() } * 1.2f

    // A thrown status wins over the offset. Otherwise the status is read from the offset at half
    // the threshold, so the stamp appears before a release would answer, for example after 96px
    // when the threshold is 192px.
    val shown by remember(swipe, threshold) {
        derivedStateOf { swipe.thrown ?: SwipeState.at(swipe.offset.value.x, swipe.offset.value.y, threshold * 0.5f) }
    }
    // Pull is the larger offset axis over the threshold, clamped to 0..1. For example, an offset
    // of (-96, 30) with a 192px threshold gives 0.5.
    val pull by remember(swipe, threshold) {
        derivedStateOf {
            (max(abs(swipe.offset.value.x), abs(swipe.offset.value.y)) / threshold).coerceIn(0f, 1f)
        }
    }
    // Moves the card with the offset and tilts it with the horizontal drag.
    val layer = remember(swipe) {
        { move: GraphicsLayerScope ->
            move.translationX = swipe.offset.value.x
            move.translationY = swipe.offset.value.y
            // The tilt is one degree per 60px of horizontal offset, capped at ±12°. For example,
            // 300px gives 5°, and the cap is reached at 720px.
            move.rotationZ = (swipe.offset.value.x / 60f).coerceIn(-12f, 12f)
        }
    }
    // The drag handler is remembered on the state, threshold and scope. pointerInput is keyed by
    // the card key, so each new top card restarts the gesture handling.
    val drag = remember(swipe, threshold, scope) { SwipeDragHandler(swipe, threshold, scope) }

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer(layer)
            .pointerInput(cardKey, drag)
            .clickable(
                enabled = swipe.thrown == null,
                role = Role.Button,
                onClickLabel = "Открыть карточку фильма",
                onClick = onTap,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is drawn first, so the stamp lies on top of the card.
        content()
        shown?.let { status ->
            // A thrown card shows its stamp at full strength.
            Stamp(
                status = status,
                again = again,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp)
                    .alpha(if (swipe.thrown != null) 1f else pull),
            )
        }
    }
}

// Body of a movie deck card: poster with the rating badge and share pill,
// then the rewatch note, title and info line.

@Composable
private fun DeckCardContent(
    f: FilmFacts,
    m: FoundMovie,
    onOpen: (() -> Unit)?,
    onShare: (() -> Unit)?,
    again: MovieItem?,
) {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Poster(
                f.facts,
                m.title,
                Modifier.fillMaxSize(),
                RectangleShape,
                64.dp,
            )
            // The rating badge appears only when a Kinopoisk rating is known.
            f.kinopoisk?.let { r ->
                AppText(
                    "Кинопоиск ${r.line}",
                    Modifier.align(Alignment.TopStart)
                        .padding(12.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The share pill needs both callbacks, so the background card, which gets neither,
            // shows none.
            if (onOpen != null && onShare != null) {
                SharePill(Modifier.align(Alignment.TopEnd).padding(10.dp), onShare)
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(start = 18.dp, top = 12.dp, end = 12.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            if (again != null) {
                // When dayWords yields nothing, the note reads just "Вы смотрели · пересмотреть?".
                val whenSeen = dayWords(again.watched)?.let { "Вы смотрели $it" } ?: "Вы смотрели"
                AppText(listOfNotNull(whenSeen, "пересмотреть?").joinToString(" · "), color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            AppText(m.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The info line is omitted entirely when line(m) is empty.
            line(m).takeIf { it.isNotEmpty() }?.let {
                AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The icon is highlighted when any filter is chosen or when onlyUnseen is turned off. Only the
 * chosen flag changes its description.
 */
@Composable
private fun filterIcon(filter: MovieFilter) {
    val description = if (filter.chosen) "Фильтры: выбраны" else "Фильтры"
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
    // Undo appears only when there is a deck and its state allows undo.
    if (canUndo && deck != null) IconButton(onClick = deck::undo) {
        Icon(Icons.AutoMirrored.Outlined.Undo, "Отменить")
    }
    // The filter button appears only in New mode, matching the filter row on the page.
    if (mode == MovieDeck.Mode.New) {
        IconButton(onClick = { filtering.value = true }) { filterIcon(filter) }
    }
}

/**
 * Example: switching from New to Unsure drops the Unsure deck before the mode changes, so it is
 * asked for afresh. Tapping Unsure while already on Unsure, or switching to New, drops nothing.
 */
private fun modeChosen(mode: MovieDeck.Mode, decks: Decks, modeName: MutableState<String>, it: MovieDeck.Mode) {
    if (it == MovieDeck.Mode.Unsure && it != mode) decks.drop(it)
    modeName.value = it.name
}

private fun shareFilm(sharing: MutableState<FoundMovie?>, it: FoundMovie) {
    // A non-null value opens the share sheet for this film.
    sharing.value = it
}

private fun openCard(onOpen: (MovieDeck.Mode, MovieDeck.Card) -> Unit, mode: MovieDeck.Mode, card: MovieDeck.Card) {
    // This forwards the deck mode with the card, so the caller knows which deck the film was
    // opened from.
    onOpen(mode, card)
}

/** Сколько фильмов можно выбрать с этим фильтром; null — каталог не загружен. */
private fun pickableCount(
    catalog: CatalogLoad,
    client: HappierClient,
    index: MovieIndex,
    f: MovieFilter,
): Int? = catalog.catalog?.let { pickable(client.movies, it, f, index) }

/**
 * Returns an empty list while no catalog is loaded.
 */
private fun suggestNames(catalog: CatalogLoad, q: String, chosen: List<MovieName>): List<MovieName> =
    catalog.catalog?.names?.suggest(q, except = chosen) ?: emptyList()

/** Уменьшает карточку до 95%. */
private fun scaleCard(graphicsLayer: GraphicsLayerScope) {
    // Both axes scale together, so the card underneath keeps its proportions.
    graphicsLayer.scaleX = 0.95f
    graphicsLayer.scaleY = 0.95f
}

/** Записывает ответ на верхнюю карточку. */
private fun answerCard(deck: MovieDeck, top: MovieDeck.Card, status: MovieStatus) {
    // The answer is recorded by the card's key, not by its position in the deck.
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
    // The top card gets onOpen, so it fetches details and shows the share pill. The rewatch note
    // appears only for a second-chance card.
    DeckCard(
        film = top.film,
        client = client,
        onOpen = remember(onOpen, top) { { onOpen(top) } },
        again = top.existing?.takeIf { top.again },
        onShare = remember(onShare, top) { { onShare(top.film) } },
    )
}

private fun swipeFeedback(top: MovieDeck.Card?, scope: CoroutineScope, swipe: SwipeState, s: MovieStatus) {
    // The fling runs in the caller's scope, and there is no card to fling when the deck has no top
    // card.
    if (top != null) scope.launch { flingStatus(swipe, s) }
}
