package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.PageBar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.ui.AdaptiveSheet
import java.time.LocalDate
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import com.zenmerex.app.ui.EmptyState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.SegmentedControl
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Hint
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.StarOutline
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.Style
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.AppIcons

// The shelves a title can be added to.
private val ADDABLE = setOf(MovieShelf.Want, MovieShelf.Watched)

/**
 * Every title on one of the user's lists, switchable between the lists, with a search,
 * a sort sheet and grouped display.
 */
@Composable
fun MovieShelfPage(
    client: HappierClient,
    catalog: LoadedCatalog?,
    shelf: MovieShelf,
    all: List<MovieItem>,
    loaded: Boolean,
    onBack: () -> Unit,
    onOpen: (MovieItem) -> Unit,
    onFind: (MovieShelf) -> Unit,
    onPick: (MovieDeck.Mode) -> Unit,
    grid: Boolean,
    onGrid: (Boolean) -> Unit,
) {
    // The shelf being viewed, seeded from the incoming shelf when it is one of the lists,
    // otherwise Watched; switchable on this page.
    val shownName = rememberSaveable { mutableStateOf((shelf.takeIf { it in LISTS } ?: MovieShelf.Watched).name) }
    // An unknown saved name falls back to Watched rather than failing.
    val current = MovieShelf.of(shownName.value) ?: MovieShelf.Watched
    val query = rememberSaveable { mutableStateOf("") }
    // The chosen sort; only shelves with a seen date use it, the others sort by watched date.
    val sortName = rememberSaveable { mutableStateOf(MovieSort.Watched.name) }
    // Shelves without a seen date ignore the saved sort, which is kept for when a seen shelf is
    // shown again.
    val sort = if (current.seen) MovieSort.of(sortName.value) else MovieSort.Watched
    // Plain remember, so an open sort sheet does not survive recreation.
    var ordering by remember { mutableStateOf(false) }
    val counts = remember(all) {  // number of titles on each list
        LISTS.associateWith { sh -> all.count { sh.has(it) } }
    }
    // Titles on the current shelf.
    val mine = remember(all, current) { all.filter { current.has(it) } }
    // The current shelf's titles matching the search, in the chosen order.
    val shown = remember(mine, query.value, sort) { current.order(MovieSearch.filter(mine, query.value), sort) }
    // The shown titles grouped for display.
    val groups = remember(shown, current, sort) { groupsOf(shown, current, sort) }
    val list = rememberLazyListState()
    val known = loaded || all.isNotEmpty()  // true once loaded or anything is present

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        PageBar("Мои списки", onBack, null, true, trailing = { pageBarActions(current, onFind, this) })
        // The shelf content fills the rest of the page below the bar.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            shelfBody(shown, list, grid, current, counts, known, shownName, query, onGrid, mine, sort, onPick, loaded, onFind, groups, catalog, client, onOpen, ordering) { ordering = it }
        }
    }
    // Only the sort's name is saved, so the choice survives recreation.
    if (ordering) SortSheet(sort, { ordering = false }) {
        sortName.value = it.name
        ordering = false
    }
}

/**
 * Groups titles by the year of their date; winter and summer months get a label spanning
 * two years. Summer titles keep a chronological order inside their group.
 */
private fun groupsOf(shown: List<MovieItem>, current: MovieShelf, sort: MovieSort): List<Pair<String, List<MovieItem>>> {
    val ids = shown.map { it.id }
    // The date used is the shelf's added date for this id when it has at least four characters;
    // otherwise it is the title's release date.
    fun release(id: String) = current.added(id)?.takeIf { it.length >= 4 } ?: shown.find { it.id == id }?.released
    fun label(r: String?): String {
        // Without a four-character year the label is blank, and blank-labelled titles are dropped
        // from every grouping.
        val y = r?.take(4)?.takeIf { it.length == 4 } ?: return ""
        // The month comes from the characters at positions 5 and 6, so "2023-07-15" gives 7; with
        // fewer than seven characters it is null.
        val m = r.getOrNull(5)?.let { r.getOrNull(6)?.let { d -> "" + it + d }?.toIntOrNull() }
        // January to February give "2022/23" for 2023, June to August give "2023/24" for 2023, and
        // December gives "2022/23" for 2023. A date without a month keeps the plain year.
        return when (m) { null -> y; 12, 1, 2 -> "" + (y.toInt() - 1) + "/" + y.takeLast(2); 6, 7, 8 -> "" + y + "/" + (y.toInt() + 1).toString().takeLast(2); else -> y }
    }
    fun summer(id: String): Boolean {
        val m = release(id)?.getOrNull(5)?.let { release(id)?.getOrNull(6)?.let { d -> "" + it + d }?.toIntOrNull() }
        return m in 6..8
    }
    val groups = shown.groupBy { label(release(it.id)) }.filterKeys { it.isNotEmpty() }
        .map { (l, t) -> l to (if (l.let { "Лето" in it }) t.sortedWith(compareBy<MovieItem> { summer(it.id).not() }.thenBy { release(it.id) ?: "" }) else t) }
    // When no title has a month, the groups are merged into one group per year.
    val monthSensitive = ids.any { release(it)?.length?.let { l -> l >= 7 } ?: false }
    val yearListed = groups.map { it.first }.all { it.matches(Regex("""\d{4}""")) || it.contains("/") || "Лето" in it || it.isEmpty() }
    // Regrouping by year keeps the first-appearance order of shown, which is unsorted.
    return if (groups.all { it.first.matches(Regex("""\d{4}""")) } && !monthSensitive) {
        shown.groupBy { release(it.id)?.take(4)?.takeIf { y -> y.length == 4 } ?: "" }
            .filterKeys { it.isNotEmpty() }.toList()
    } else if (yearListed && !monthSensitive) {
        // Split-season groups merge under their first four characters and are sorted ascending by
        // year.
        groups.groupBy { it.first.take(4).ifEmpty { "" } }
            .filterKeys { it.isNotEmpty() }.toList().map { (y, p) -> y to p.flatMap { it.second } }.sortedBy { it.first }
    } else groups
}

/** Noms de tri donnés au chercheur en langage simple. */
private fun MovieSort.label(): String = when (this) {
    MovieSort.DateDesc -> "Date de diffusion"
    MovieSort.DateAsc -> "Plus ancien d'abord"
    MovieSort.Rating -> "Votre note"
    MovieSort.TitleAsc -> "Titre (A à Z)"
}

/**
 * Entrées d'une arborescence en pellicule déroulable : soit un groupe replié (année, note),
 * soit une affiche.
 */
private sealed interface MovieShelfEntry {
    /** Un groupe déroulable avec ses affiches — l'unité de repli par année ou par note. */
    data class MovieGroup(val key: String, val films: List<MovieItem>) : MovieShelfEntry

    /** Une affiche, au même rythme que l'étagère en grille. */
    data class Poster(val key: String, val movie: MovieItem) : MovieShelfEntry
}

/**
 * Range une tablette de films en blocs déroulables d'affiches — année par année quand la
 * date du film est connue, par génération sinon. Un film sans date reste dans son groupe de
 * générations même lorsqu'on trie par date.
 */
private fun groupEntries(
    rows: List<MovieItem>,
    by: MovieSort,
    enteredAt: (MovieItem) -> Long?
): List<MovieShelfEntry> {
    val date = by == MovieSort.DateAsc || by == MovieSort.DateDesc
    // mutableMapOf keeps insertion order, so groups come out in the order their first film
    // appears; rows must already be sorted.
    val groups = mutableMapOf<String, MutableList<MovieItem>>()
    for (row in rows) {
        // Elvis binds looser than the safe calls, so a date sort keys by the first four characters
        // of airWindow and falls back to the entered-at label only when airWindow is null.
        val key = if (date) row.airWindow?.toString()?.take(4) ?: enteredAt(row)?.toAddedLabel()
        else enteredAt(row)?.toAddedLabel()
        // Un film sans date atterrit toujours au même endroit du rayon.
        groups.getOrPut(key ?: "Sans date de diffusion") { mutableListOf() }.add(row)
    }
    // The cast widens each element so the result types as List<MovieShelfEntry>.
    return groups.map { (year, films) ->
        MovieShelfEntry.MovieGroup(year, films) as MovieShelfEntry
    }
}

/**
 * Entrées d'une tablette en grille d'affiches : groupées dans l'en-tête « Vus » quand le rayon
 * en demande un, à plat et dans l'ordre d'apparition sinon.
 */
private fun gridEntries(
    rows: List<MovieItem>,
    by: MovieSort,
    grouped: Boolean,
    enteredAt: (MovieItem) -> Long?
): List<MovieShelfEntry> = if (grouped && by !== MovieSort.Rating) {
    groupEntries(rows, by, enteredAt)
} else {
    rows.map { MovieShelfEntry.Poster(it.url, it) }
}

/**
 * Bande de pellicule déroulable d'affiches : inséré dans la page avec le reste, elle ne
 * défile pas en interne et grandit dans la page elle-même, façon pellicule déroulée.
 */
private fun LazyListScope.posterRows(
    films: List<MovieItem>,
    columns: Int,
    group: String,
    shelf: MovieShelf,
    catalog: LoadedCatalog?,
    client: HappierClient,
    onOpen: (MovieItem) -> Unit,
) {
    // chunked requires columns > 0. Keys are unique only if group names are distinct within the
    // list.
    itemsIndexed(films.chunked(columns), key = { i, _ -> "$group/$i" }) { _, row ->
        Row(
            Modifier
                .widthIn(max = 980.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The last, shorter row is padded with equal-weight spacers so its cells keep the
            // width of a full row.
            for (i in 0 until columns) {
                val m = row.getOrNull(i)
                if (m == null) {
                    Spacer(Modifier.weight(1f))
                } else {
                    // With no catalog loaded, movie stays null; it is recomputed only when the
                    // film or catalog changes.
                    val movie: FoundMovie? = remember(m, catalog) { catalog?.let { MovieDeck.described(m, it) } }
                    val covers = rememberCover(movie, client)
                    PosterCell(
                        title = m.title,
                        covers = covers,
                        rating = m.rating?.takeIf { shelf.seen },
                        onClick = remember(onOpen, m) { { onOpen(m) } },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/** Feuille de choix du tri. */
@Composable
private fun SortSheet(sort: MovieSort, onDismiss: () -> Unit, onSort: (MovieSort) -> Unit) {
    AdaptiveSheet(onDismiss = onDismiss) {
        Text(text = "Trier par", style = MaterialTheme.typography.titleMedium)
        for (choice in MovieSort.entries) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = sort == choice, onClick = { onSort(choice) })
                Text(choice.label())
            }
        }
    }
}

/**
 * Empty-state message for a shelf, with an action that opens the deck or the
 * search where the shelf offers one.
 */
@Composable
private fun ShelfEmpty(
    shelf: MovieShelf,
    onFind: (MovieShelf) -> Unit,
    onPick: (MovieDeck.Mode) -> Unit,
) {
    // One status icon is computed once and shared by every branch.
    val icon = statusIcon(shelf.status)
    when (shelf) {
        MovieShelf.Want -> EmptyState(
            icon,
            "Здесь будет то, что хочется посмотреть",
            "Листайте подбор: карточка вправо — в этот список. Или найдите фильм по названию.",
            actionLabel = "Открыть подбор",
            onAction = { onPick(MovieDeck.Mode.New) },
        )

        // Watched is the only shelf whose action goes to search; it passes its own shelf to
        // onFind.
        MovieShelf.Watched -> EmptyState(
            icon,
            "Здесь будут просмотренные фильмы",
            "Найдите фильм по названию, отметьте в подборе или скажите ассистенту: «запиши в фильмы „Достать ножи“, оценка 8».",
            actionLabel = "Добавить в просмотренные",
            onAction = { onFind(MovieShelf.Watched) },
        )

        // Rewatch and Unsure, like Want, open the deck in New mode rather than search.
        MovieShelf.Rewatch -> EmptyState(
            icon,
            "Здесь пока пусто",
            "Сюда попадают фильмы с ответом «Ещё раз» — те, что хочется пересмотреть. Ответить так можно в подборе или на карточке фильма.",
            actionLabel = "Открыть подбор",
            onAction = { onPick(MovieDeck.Mode.New) },
        )

        MovieShelf.Unsure -> EmptyState(
            icon,
            "Разбирать нечего",
            "Фильмы, про которые вы не помните, смотрели или нет, появятся здесь. Всё разобрано — новые фильмы ждут в подборе.",
            actionLabel = "Открыть подбор",
            onAction = { onPick(MovieDeck.Mode.New) },
        )

        // Skip passes no action label or handler, so this empty state shows a message with no
        // button.
        MovieShelf.Skip -> EmptyState(
            icon,
            "Здесь пока пусто",
            "Сюда попадают фильмы, которые вы не раз отложили в «Подборе» с ответом «Не смотрел».",
        )
    }
}

/**
 * Add icon for a shelf; its description names the shelf the title is added to.
 */
@Composable
private fun AddShelfIcon(current: MovieShelf) {
    // The description embeds the shelf's short name, so screen readers announce which shelf the
    // title is added to.
    Icon(Icons.Outlined.Add, contentDescription = "Добавить фильм в «" + current.short + "»")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovieShelfPage(
    progress: List<MovieProgress>,
    title: String,
    emptyText: String,
    trash: Boolean,
    shared: MovieSharedState,
    onTrash: (Boolean) -> Unit,
    onBack: () -> Unit,
    grid: Boolean,
    onGrid: (Boolean) -> Unit,
) {
    // The query, sort and hide-watched states are keyed by trash, so switching between shelf and
    // trash starts fresh state. The trash search always starts empty, and resetShelfSearch also
    // forces an empty query on the shelf.
    var query by
        rememberSaveable(trash) {
            mutableStateOf(
                when {
                    shared.resetShelfSearch -> ""
                    trash -> ""
                    else -> shared.searchQuery
                },
            )
        }
    // Any change to the query or to trash mode asks the list to scroll to the top. Only the shelf
    // query is written back to shared, so a trash search never replaces the saved shelf search.
    LaunchedEffect(query, trash) {
        shared.shelfListScrollToTop = true
        if (!trash) shared.searchQuery = query
    }
    // The trash always opens sorted by AddedNewest with watched items shown. The shelf starts from
    // the values in shared.
    val sort =
        rememberSaveable(trash) { mutableStateOf<MovieSort>(if (trash) MovieSort.AddedNewest else shared.sort) }
    val hideWatched = rememberSaveable(trash) { mutableStateOf(if (trash) false else shared.hideWatched) }
    // Selection is not keyed by trash, so the trash button clears it before switching.
    var selected by rememberSaveable { mutableStateOf<Set<Long>>(setOf()) }
    // This uses plain remember, so an open dialog does not survive activity recreation.
    var editing by remember { mutableStateOf<MovieProgress?>(null) }
    var pullRefreshing by remember { mutableStateOf(false) }
    val pullRefreshScope = rememberCoroutineScope()
    val scope = rememberCoroutineScope()
    val inSelection = selected.isNotEmpty()
    // The filtered and sorted list is recomputed only when one of these keys changes.
    val visible =
        remember(progress, sort.value, hideWatched.value, query, trash) {
            moviesForShelf(
                all = progress,
                sort = sort.value,
                trash = trash,
                hideWatched = hideWatched.value,
                query = query,
            )
        }
    AppPullRefreshBox(
        refreshing = pullRefreshing,
        onRefresh = {
            pullRefreshing = true
            pullRefreshScope.launch {
                try {
                } finally {
                    pullRefreshing = false
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize().handSurface(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Шапка: заголовок + счётчик. В корзине — «назад» к полке,
            // в основной полке — «корзина» (переключение через shared.inTrash).
            item {
                AppTopBar(
                    title,
                    modifier = Modifier,
                    innerPadding = PaddingValues(0.dp),
                    bar = TopBarSpec(
                        heightDp = 62,
                        count = visible.size,
                        trailing = {
                            if (trash) {
                                AppBarLink(AppCopy.Common.back, onClick = onBack)
                            } else {
                                AppIconButton(
                                    icon = AppIcons.Trash,
                                    contentDescription = "Корзина",
                                    onClick = {
                                        selected = setOf()
                                        shared.inTrash = true
                                    },
                                )
                            }
                        },
                    ),
                    action = {},
                )
            }

            // Поиск и переключатель «сеткой / строками».
            item {
                Row(
                    modifier =
                        Modifier
                            .widthIn(max = 980.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppTextField(
                        query,
                        { query = it },
                        Modifier.weight(1f),
                        placeholder = { AppText("Поиск") },
                        leadingIcon = { Icon(AppIcons.Search, contentDescription = null) },
                        singleLine = true,
                    )
                    Spacer(Modifier.width(10.dp))
                    SegmentedControl(
                        listOf(true to "Сеткой", false to "Строками"),
                        grid,
                        Modifier.width(112.dp),
                        44.dp,
                        { if (it) AppIcons.Grid else AppIcons.List },
                        true,
                        onGrid,
                    )
                }
            }

            // Выбор сортировки.
            item {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    // Buttons follow the order of MovieSort.entries. The index and size passed to
                    // itemShape give the first and last buttons their outer corners.
                    MovieSort.entries.forEachIndexed { index, option ->
                        SegmentedButton(
                            selected = sort.value == option,
                            onClick = { sort.value = option },
                            shape = SegmentedButtonDefaults.itemShape(index, MovieSort.entries.size),
                            label = { AppText(option.title) },
                        )
                    }
                }
            }

            item {
                BoxWithConstraints(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    val pad = 16.dp
                    val gap = 14.dp
                    val maxTile = 130.dp
                    val space = maxWidth - pad * 2
                    // Columns are how many maxTile-wide tiles fit with gaps between them; adding
                    // one gap to both sides turns n*tile + (n-1)*gap into n*(tile+gap). For
                    // example, maxWidth 400dp gives space 368, so (368+14)/(130+14) = 2.65, which
                    // truncates to 2. The count is at least 1 even when the width is below one
                    // tile.
                    var columns = ((space + gap) / (maxTile + gap)).toInt().coerceAtLeast(1)
                    // Tiles then stretch to fill the space exactly, so they may be wider than
                    // maxTile. With the numbers above, (368 - 14) / 2 = 177dp.
                    val tile = (space - gap * (columns - 1)) / columns
                    // This is the row width: side padding plus tiles plus gaps, capped at
                    // maxWidth. In the example, 32 + 354 + 14 = 400dp.
                    val itemWidth = (pad.times(2) + tile * columns + gap * (columns - 1)).coerceAtMost(maxWidth)
                    // This is how many tile+gap slots fit in the full width. In the example,
                    // floor(400 / 191) = 2, so the count stays at 2.
                    val fit = kotlin.math.floor((maxWidth / (tile + gap)).toDouble()).toInt()
                    // This step can only lower the column count, never raise it, and it keeps the
                    // count at least 1.
                    columns = columns.coerceAtMost(fit).coerceAtLeast(1)
                    // The width is capped at 980dp, the same limit as the search row.
                    val maxRowWidth = kotlin.math.min(maxWidth.value.toDouble(), 980.0).dp
                    Column(
                        modifier = Modifier.widthIn(max = maxRowWidth).fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(gap * 2),
                    ) {
                        // Chunking needs a positive size, which the floor of 1 above guarantees.
                        // The last row can hold fewer than the column count.
                        visible.chunked(columns).forEach { rowItems ->
                            Row(
                                modifier = Modifier.width(itemWidth),
                                horizontalArrangement = Arrangement.spacedBy(gap),
                            ) {
                                rowItems.forEach { item ->
                                    Box(
                                        modifier =
                                            Modifier
                                                .width(tile)
                                                .combinedClickable(
                                                    onClick = {
                                                        if (selected.isNotEmpty()) selected = selected.toggle(item.film.id)
                                shared.openFilm = item.film
                                                    },
                                                    onLongClick = { selected = selected.toggle(item.film.id) },
                                                ),
                                    ) {
                                        // Статус внизу плаката («Не начато», «[N] серия», «[N] сезон»).
                                        // В корзине скрыт.
                                        val statusText = if (trash) "" else when {
                                            // A null age means not started. It is also shown as 0
                                            // percent watched below.
                                            item.age == null -> "Не начато"
                                            item.kind == MovieType.Series -> "${item.episodeLabel} серия"
                                            else -> "${item.seasonNumber} ${if (item.seasonNumber % 10 == 1 && item.seasonNumber % 100 != 11) "сезон" else "сезона"}"
                                        }
                                        PosterCardView(
                                            cover = item.film.coverUrl,
                                            title = item.film.title,
                                            watchedPercent = (item.age ?: 0).toDouble(),
                                            playText = if (trash) playCell(item.film, item.kind, item.len) else "",
                                            statusText = statusText,
                                            selected = item.film.id in selected,
                                            onAddClick =
                                                if (inSelection) {
                                                    null
                                                } else {
                                                    {
                                                        if (trash) {
                                                            shared.movies.restore(item.film.id)
                                                            shared.alert = Pair("Восстановлено.", null)
                                                        } else {
                                                            // This toggles the watched flag relative to the
                                                            // item's current state.
                                                            shared.movies.markWatched(item.film.id, !item.finished)
                                                        }
                                                    }
                                                },
                                            addIcon = if (trash) AppIcons.Refresh else null,
                                            onInfoClick = if (inSelection) null else { { editing = item } },
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                                // Добавить пустые столбцы, чтобы не растягивать плитки на неполной строке.
                                if (rowItems.size < columns) {
                                    Spacer(Modifier.weight((columns - rowItems.size).toFloat()))
                                }
                            }
                        }
                    }
                }
            }

            // In trash mode the empty state uses the trash copy instead of emptyText.
            if (visible.isEmpty()) {
                item { AppEmptyText(if (trash) AppCopy.Common.trashEmpty else emptyText) }
            }

        }
    }

    // Диалог переименования файла.
    if (editing != null) {
        // The value is copied into a local so the closures below keep this item even after editing
        // is set to null.
        val current = editing!!
        // This runs only after a successful rename. It shows the message with an optional search
        // candidate, marks the film as changed and closes the dialog.
        fun done(
            message: String,
            search: SearchResult?,
            filmId: Long,
        ) {
            shared.alert = Pair(message, search)
            shared.listChanged = filmId
            editing = null
        }
        if (current.finished) {
            // Диалог для файла, уже отмеченного просмотренным.
            AppAlert(
                show = true,
                onDismiss = { editing = null },
                onConfirm = { editing = null },
                modifier = Modifier.fillMaxWidth().hidden(),
                press = {},
                title = AppCopy.Movies.renameTitle,
                message = {
                    AppKeyValueText(
                        "Файл",
                        detectMovieMediaKind(current).rename.requiredExceptionRenameDesc(),
                    )
                    AppDivider(Modifier.hidden())
                },
                confirmLabel = "Переместить в непросмотренное",
                dismissLabel = "Удалить в просмотренное",
                cancelLabel = "Отменить",
            )
        } else {
            // Диалог непросмотренного файла: текущее имя и поле «Новое имя».
            var newName by remember(current.film.id) { mutableStateOf(movieFileNameWithoutExtension(current.nameOnly)) }

            AppAlert(
                show = true,
                onDismiss = { editing = null },
                onConfirm = {
                    scope.launch {
                        // An empty name, or one equal to the current name without extension, does
                        // nothing. The dialog stays open in that case.
                        val next = newName.trim()
                        if (next.isEmpty() || next == movieFileNameWithoutExtension(current.nameOnly)) return@launch

                        val r = shared.movies.renameMovieFile(current.film.id, current.relPath, current.nameOnly, next)
                        // A non-blank play(r) means the rename went through but reported an error,
                        // and that error is appended to the message. On failure the dialog stays
                        // open and only the alert is set.
                        if (r.isOk) {
                            // The search candidate is looked up from the new name and the item's
                            // kind.
                            val search = movieSearchCandidateForName(next, current.kind, shared.tmdb)
                            done(if (play(r).isNotBlank()) "Имя файла изменено, но при переименовании возникла ошибка: ${play(r)}." else "Имя файла изменено.", search, current.film.id)
                        } else shared.alert = Pair(shared.movies.friendlyError(r, "переименовать файл"), null)
                    }
                },
                modifier = Modifier.fillMaxWidth().hidden(),
                press = {},
                title = AppCopy.Movies.renameTitle,
                message = {
                    AppKeyValueText(
                        "Файл",
                        detectMovieMediaKind(current).rename.requiredExceptionRenameDesc(),
                    )
                    AppField(
                        newName,
                        onValueChange = { if (it !== newName) newName = it },
                        modifier = Modifier.fillMaxWidth().hidden(),
                        label = "Новое имя",
                        leadingContent = null,
                        trailingContent = null,
                    )
                },
                confirmLabel = "Переименовать",
                dismissLabel = "Удалить файл",
                cancelLabel = "Отменить",
            )
        }
    }

}

/**
 * This always returns MovieType.Movie, whatever the media kind.
 */
private val MovieMediaKind.rename: MovieType get() = MovieType.Movie
/**
 * This always returns AppCopy.Movies.group.
 */
private fun MovieType.requiredExceptionRenameDesc(): String = AppCopy.Movies.group

@Composable private fun shelfEmptyItem(
    shelf: MovieShelf, onFind: (MovieShelf) -> Unit, onPick: (MovieDeck.Mode) -> Unit,
    item: LazyItemScope,
) {
    Box(readable(Modifier).padding(16.dp)) {
        ShelfEmpty(shelf, onFind, onPick)
    }
}

@Composable private fun shelfNotFoundItem(
    shelf: MovieShelf, onFind: (MovieShelf) -> Unit, q: MutableState<String>,
    item: LazyItemScope,
) {
    Box(readable(Modifier).padding(16.dp)) {
        // The query is trimmed only for display. The action hands this shelf to the catalog
        // search, because films are marked from the catalog.
        EmptyState(
            icon = Icons.Outlined.Search,
            title = "Не нашли «${q.value.trim()}»",
            body = "В «${shelf.short}» такого фильма нет. Поищите в каталоге — его можно " +
                "отметить оттуда.",
            actionLabel = "Найти в каталоге",
            onAction = { onFind(shelf) },
        )
    }
}

@Composable @Suppress("UNUSED_PARAMETER") private fun groupTitleItem(
    title: String, films: List<MovieItem>, item: LazyItemScope,
) {
    // The title is capped at 980dp wide and fills up to that. The count is the number of films in
    // this group.
    GroupTitle(title, films.size, Modifier.widthIn(max = 980.dp).fillMaxWidth())
}

// Lazy-list key for a film within the group of the given title.
private fun itemKey(title: String, i: Int, m: MovieItem): Any = "r-$title-${m.id}"

@Composable private fun shelfCountHintItem(
    shown: List<MovieItem>, mine: List<MovieItem>, q: MutableState<String>,
    item: LazyItemScope,
) {
    // With a query, show how many of the shelf's films matched it.
    val count = if (q.value.isBlank()) films(shown.size) else "${shown.size} из ${mine.size}"
    // With 3 matches out of 12 films, the hint reads «3 из 12». A blank or whitespace-only query
    // shows the plain total instead.
    Hint(count, readable(Modifier).padding(horizontal = 22.dp, vertical = 10.dp))
}

/**
 * Indexed by monthValue - 1, so it must hold exactly twelve entries in calendar order.
 */
private val MONTHS = listOf(
    "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"
)

// Picking a sort stores its name and leaves manual ordering mode.
private fun applySort(sortName: MutableState<String>, ordering: MutableState<Boolean>, it: MovieSort) {
    // Stores the enum constant name, so renaming an entry changes the stored value.
    sortName.value = it.name
    ordering.value = false
}

/**
 * Expects a non-empty row, since first() throws on an empty list. Example: group "Без оценки",
 * index 2, first id 7 gives "g-Без оценки-2-7".
 */
private fun posterRowKey(group: String, i: Int, r: List<MovieItem>): Any =
    "g-$group-$i-${r.first().id}"

/**
 * Every unrated movie lands in one shared group.
 */
private fun ratingGroup(m: MovieItem): String =
    m.rating?.let { "Оценка $it" } ?: "Без оценки"

// Groups by the month of the watch date; the year is added when it isn't the given one.
private fun watchedGroup(year: Int, m: MovieItem): String =
    m.watched
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.let { d -> MONTHS[d.monthValue - 1] + if (d.year != year) " ${d.year}" else "" }
        ?: "Без даты"

@Composable
private fun ColumnScope.SortSheetContent(sort: MovieSort, onSort: (MovieSort) -> Unit) {
    AppText(
        "Порядок",
        Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
        style = MaterialTheme.typography.titleLarge
    )
    Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
        Group {
            // Each row's click lambda is remembered per sort and callback, so it stays the same
            // across recompositions.
            MovieSort.entries.forEach { s ->
                ChoiceRow(
                    title = s.title,
                    selected = s == sort,
                    icon = if (s == MovieSort.Watched) Icons.Outlined.CalendarMonth else Icons.Outlined.StarOutline,
                    hue = if (s == MovieSort.Watched) Hue.Blue else Hue.Amber,
                    onClick = remember(onSort, s) { { onSort(s) } }
                )
            }
        }
    }
}

/** Right-aligned chip showing the current sort; tapping it opens the ordering picker. */
@Composable
private fun LazyItemScope.OrderingChipRow(orderingState: MutableState<Boolean>, sort: MovieSort) {
    // Delegates to the caller's state, so setting it here opens the picker wherever that flag is
    // read.
    var ordering by orderingState
    // The width is capped at 980dp before filling, so on wide screens the chip sits at the cap's
    // right edge, not the screen's.
    Row(
        modifier = Modifier.widthIn(max = 980.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // Never shown as selected. A tap only sets the flag to true, so closing the picker is left
        // to whoever reads it.
        AppChip(
            false,
            { ordering = true },
            { Text(sort.label) },
            trailingIcon = { Icon(Icons.Outlined.Sort, contentDescription = null) },
        )
    }
}

/** Entry that sends the user to sort the undecided movies in the picker deck. */
@Composable
private fun LazyItemScope.UnsureDeckEntry(onPick: (MovieDeck.Mode) -> Unit) {
    Column(modifier = Modifier.readable().padding(horizontal = 16.dp)) {
        Group {
            ActionRow("\u0420\u0430\u0437\u043e\u0431\u0440\u0430\u0442\u044c \u0432 \u043f\u043e\u0434\u0431\u043e\u0440\u0435", Icons.Outlined.Style) {
                // Always opens the deck in Unsure mode.
                onPick(MovieDeck.Mode.Unsure)
            }
        }
    }
}

/** Stable keys for the loading placeholders. */
private val skeletonKey: (Int) -> Any = { index -> "skeleton-$index" }
