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
import com.zenmerex.app.core.movies.ShelfList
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
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.RowDivider
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size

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
    val orderingState = remember { mutableStateOf(false) }
    var ordering by orderingState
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
            ShelfList(mine, shown, groups, grid, current, loaded, shownName, counts, query, known, sort, orderingState, catalog, client, list, onOpen, onPick, onGrid, onFind)
        }
    }
    // Only the sort's name is saved, so the choice survives recreation.
    if (ordering) SortSheet(sort, { ordering = false }) {
        sortName.value = it.name
        ordering = false
    }
}

/**
 * The shown titles in groups with their headings: by rating under the rating sort, else by the
 * month they were watched. A shelf of films not yet seen has one group without a heading.
 */
private fun groupsOf(
    films: List<MovieItem>,
    shelf: MovieShelf,
    sort: MovieSort,
): List<Pair<String?, List<MovieItem>>> {
    // Callers always get at least one group, even for an empty list.
    if (!shelf.seen || films.isEmpty()) return listOf(null to films)
    // The current year is read on every call, so the month headings gain their year at the new year.
    val now = LocalDate.now().year
    val by: (MovieItem) -> String = if (sort == MovieSort.Rating) ::ratingGroup else { m -> watchedGroup(now, m) }
    // groupBy keeps first-occurrence order, so the group order follows the incoming sort.
    return films.groupBy(by).map { it.key to it.value }
}


/**
 * Bande de pellicule déroulable d'affiches : inséré dans la page avec le reste, elle ne
 * défile pas en interne et grandit dans la page elle-même, façon pellicule déroulée.
 */
internal fun LazyListScope.posterRows(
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

/** Sheet for choosing the sort. */
@Composable
private fun SortSheet(sort: MovieSort, onDismiss: () -> Unit, onSort: (MovieSort) -> Unit) {
    AdaptiveSheet(onDismissRequest = onDismiss) { SortSheetContent(sort, onSort) }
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


@Composable internal fun shelfEmptyItem(
    shelf: MovieShelf, onFind: (MovieShelf) -> Unit, onPick: (MovieDeck.Mode) -> Unit,
    item: LazyItemScope,
) {
    Box(readable(Modifier).padding(16.dp)) {
        ShelfEmpty(shelf, onFind, onPick)
    }
}

@Composable internal fun shelfNotFoundItem(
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

@Composable @Suppress("UNUSED_PARAMETER") internal fun groupTitleItem(
    title: String, films: List<MovieItem>, item: LazyItemScope,
) {
    // The title is capped at 980dp wide and fills up to that. The count is the number of films in
    // this group.
    GroupTitle(title, films.size, Modifier.widthIn(max = 980.dp).fillMaxWidth())
}

// Lazy-list key for a film within the group of the given title.
internal fun itemKey(title: String, i: Int, m: MovieItem): Any = "r-$title-${m.id}"

@Composable internal fun shelfCountHintItem(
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
internal fun LazyItemScope.OrderingChipRow(orderingState: MutableState<Boolean>, sort: MovieSort) {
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
            { Text(sort.title) },
            trailingIcon = { Icon(Icons.Outlined.Sort, contentDescription = null) },
        )
    }
}

/** Entry that sends the user to sort the undecided movies in the picker deck. */
@Composable
internal fun LazyItemScope.UnsureDeckEntry(onPick: (MovieDeck.Mode) -> Unit) {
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
internal val skeletonKey: (Int) -> Any = { index -> "skeleton-$index" }

/** The page bar's add button, on the shelves a title can be added to. */
@Composable
private fun pageBarActions(current: MovieShelf, onFind: (MovieShelf) -> Unit, row: RowScope) {
    if (current in ADDABLE) IconButton(onClick = { onFind(current) }) { AddShelfIcon(current) }
}

/** The lists as chips, each with its count once the list is known; picking one clears the search. */
@Composable
internal fun chipsRow(
    current: MovieShelf, counts: Map<MovieShelf, Int>, shownName: MutableState<String>,
    query: MutableState<String>, known: Boolean,
) {
    Row(
        Modifier.readable().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LISTS.forEach { sh ->
            AppChip(
                sh == current,
                { shownName.value = sh.name; query.value = "" },
                { AppText(sh.short + if (known) " · ${counts[sh] ?: 0}" else "") },
                leadingIcon = { Icon(statusIcon(sh.status), null, Modifier.size(18.dp)) },
            )
        }
    }
}

/** The search over the shown list and the switch between posters and rows. */
@Composable
internal fun searchRow(query: MutableState<String>, grid: Boolean, onGrid: (Boolean) -> Unit) {
    Row(Modifier.readable().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        AppTextField(
            query.value, { query.value = it }, Modifier.weight(1f),
            placeholder = { AppText("Поиск") },
            leadingIcon = { Icon(AppIcons.Search, contentDescription = null) },
            singleLine = true,
        )
        Spacer(Modifier.width(10.dp))
        SegmentedControl(
            listOf(true to "Сеткой", false to "Строками"), grid, Modifier.width(112.dp), 44.dp,
            { if (it) AppIcons.Grid else AppIcons.List }, true, onGrid,
        )
    }
}

/** One film of the list shown as rows: its line, and on a seen shelf its rating and watch day. */
@Composable
internal fun filmRow(
    index: Int, film: MovieItem, films: List<MovieItem>, shelf: MovieShelf, onOpen: (MovieItem) -> Unit,
    catalog: LoadedCatalog?, client: HappierClient,
) {
    val found = remember(film, catalog) { MovieDeck.described(film, catalog) }
    val sub = listOfNotNull(
        line(found).ifEmpty { null },
        film.rating?.takeIf { shelf.seen }?.let { "★ $it" },
        dayWords(film.watched)?.takeIf { shelf.seen },
    ).joinToString(" · ").ifEmpty { null }
    Column(Modifier.readable()) {
        // Rows of one group are divided; the first has no line above it.
        if (index in 1 until films.size) RowDivider()
        FilmRow(film.title, sub, null, remember(onOpen, film) { { onOpen(film) } }, rememberCover(found, client))
    }
}
