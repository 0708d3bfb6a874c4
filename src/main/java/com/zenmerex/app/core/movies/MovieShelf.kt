/*
 * Decides which shelf each movie belongs on and in what order, then lays out one shelf as a lazy
 * scrolling list with a scrollbar overlay. MovieShelf maps a shelf to the statuses it collects;
 * has filters movies and order sorts them, through MovieSort on seen shelves. ShelfList always
 * puts the chips and search rows first, then optional sort and deck-entry rows. It then adds
 * placeholder, empty, not-found or grouped film content, and a count hint when the shelf has
 * movies. In grid mode, the poster column count comes from the widest single word among the shown
 * titles.
 */
package com.zenmerex.app.core.movies

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.barsPadding
import com.zenmerex.app.ui.widestWordWidth
import com.zenmerex.app.ui.movies.OrderingChipRow
import com.zenmerex.app.ui.movies.POSTER_NAME_PAD
import com.zenmerex.app.ui.movies.SkeletonRow
import com.zenmerex.app.ui.movies.UnsureDeckEntry
import com.zenmerex.app.ui.movies.chipsRow
import com.zenmerex.app.ui.movies.filmRow
import com.zenmerex.app.ui.movies.groupTitleItem
import com.zenmerex.app.ui.movies.itemKey
import com.zenmerex.app.ui.movies.posterNameStyle
import com.zenmerex.app.ui.movies.posterRows
import com.zenmerex.app.ui.movies.searchRow
import com.zenmerex.app.ui.movies.shelfCountHintItem
import com.zenmerex.app.ui.movies.shelfEmptyItem
import com.zenmerex.app.ui.movies.shelfNotFoundItem
import com.zenmerex.app.ui.movies.skeletonKey

/**
 * A shelf of movies: its title, the status it stands for and the statuses
 * of the movies it shows ([has]).
 */
enum class MovieShelf(
    val title: String,
    val status: MovieStatus,
    val statuses: Set<MovieStatus> = setOf(status)
) {
    Want("Хочу посмотреть", MovieStatus.Want),
    /**
     * Watched also collects Rewatch movies, so a rewatch-marked movie appears on both the Watched
     * and Rewatch shelves.
     */
    Watched("Просмотренные", MovieStatus.Watched, setOf(MovieStatus.Watched, MovieStatus.Rewatch)),
    Rewatch("Посмотреть ещё раз", MovieStatus.Rewatch),
    Unsure("Не помню", MovieStatus.Unsure),
    Skip("Не смотрел", MovieStatus.Skip);

    /** Whether the movie belongs on this shelf: it is marked and its state is one of [statuses]. */
    fun has(m: MovieItem): Boolean = !m.unmarked && m.state in statuses

    /**
     * The order a shelf shows its movies in. The seen shelves are sorted by
     * the setting; the others show the most recently updated first.
     */
    fun order(items: Collection<MovieItem>, sort: MovieSort): List<MovieItem> =
        if (seen) {
            // Watched and Rewatch are the seen shelves, so only those two follow the user's sort
            // setting.
            sort.sorted(items)
        } else {
            // The newest updatedAt comes first, and equal timestamps fall back to title order so
            // the result is stable.
            items.sortedWith(compareByDescending<MovieItem> { it.updatedAt }.thenBy { it.title })
        }

    /** Whether every status of this shelf counts as seen. */
    val seen: Boolean
        get() = statuses.all { it.seen }

    companion object {
        /**
         * Matches the enum constant name, not the displayed title, and gives null for a null or
         * unknown name.
         */
        fun of(name: String?): MovieShelf? = entries.firstOrNull { it.name == name }
    }
}

// The common measure every poster row shares: the text wraps each word on its
// own, so a column has to be wide enough to hold the longest single word,
// and there are never fewer than two columns.
@Composable
internal fun BoxWithConstraintsScope.ShelfList(
    mine: List<MovieItem>,
    shown: List<MovieItem>,
    groups: List<Pair<String?, List<MovieItem>>>,
    grid: Boolean,
    current: MovieShelf,
    loaded: Boolean,
    shownNameState: MutableState<String>,
    counts: Map<MovieShelf, Int>,
    queryState: MutableState<String>,
    known: Boolean,
    sort: MovieSort,
    orderingState: MutableState<Boolean>,
    catalog: LoadedCatalog?,
    client: HappierClient,
    list: LazyListState,
    onOpen: (MovieItem) -> Unit,
    onPick: (MovieDeck.Mode) -> Unit,
    onGrid: (Boolean) -> Unit,
    onFind: (MovieShelf) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val nameStyle = posterNameStyle()
    // Keyed on the shown list, style and measurer, so titles are re-measured only when one of them
    // changes; an empty list gives 0.
    val widestName = remember(shown, nameStyle, measurer) {
        shown.maxOfOrNull { widestWordWidth(it.title, nameStyle, measurer) } ?: 0
    }
    val density = LocalDensity.current
    // The usable width is capped at 980dp, less 32dp.
    val area = minOf(maxWidth, 980.dp) - 32.dp
    // The widest word's pixel width is converted to dp, plus the name padding on both sides and
    // 4dp spare.
    val need = with(density) { widestName.toDp() } + POSTER_NAME_PAD * 2 + 4.dp
    // Allows one column per 116dp, clamped to 3..8; a 400dp screen gives 368/116 = 3.17, so 3.
    val most = (area / 116.dp).toInt().coerceIn(3, 8)
    // Takes the largest column count whose cell, after 10dp gaps, fits need. With area 368dp and
    // need 120dp, 3 columns give (368-20)/3 = 116, which is too narrow, so it falls to 2 = 179dp.
    // If even two are too narrow, it still uses 2.
    val columns = (most downTo 2).firstOrNull { n ->
        (area - 10.dp * (n - 1)) / n >= need
    } ?: 2

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = list,
        contentPadding = barsPadding(bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item(key = "chips") {
            chipsRow(current, counts, shownNameState, queryState, known)
        }
        item(key = "search") {
            searchRow(queryState, grid, onGrid)
        }
        // The ordering chips appear only on seen shelves holding at least two of the user's
        // movies.
        if (current.seen && mine.size > 1) {
            item(key = "sort") {
                OrderingChipRow(orderingState, sort)
            }
        }
        // The Unsure deck entry appears only when that shelf has movies.
        if (current == MovieShelf.Unsure && mine.isNotEmpty()) {
            item(key = "sort-out") {
                UnsureDeckEntry(onPick)
            }
        }
        when {
            // Placeholder cells while nothing has loaded yet.
            !loaded && mine.isEmpty() -> {
                // Four placeholder rows, each keyed by its index.
                val cells = (0 until 4).toList()
                itemsIndexed(cells, key = { i, _ -> skeletonKey(i) }) { _, _ ->
                    SkeletonRow()
                }
            }
            // The shelf name is in the key, so switching shelves gives a distinct empty item.
            mine.isEmpty() -> item(key = "empty-${current.name}") {
                shelfEmptyItem(current, onFind, onPick, this)
            }
            // The shelf has movies, but none survive the current filter or query.
            shown.isEmpty() -> item(key = "nothing") {
                shelfNotFoundItem(current, onFind, queryState, this)
            }
            else -> groups.forEach { (key, films) ->
                if (key != null) item(key = "t-${current.name}-$key") {
                    // A titled group gets a heading; an untitled group gets an empty spacer item
                    // instead.
                    groupTitleItem(key, films, this)
                } else item(key = "t-${current.name}-gap") { }
                // Grid shows poster rows; otherwise one row per film.
                if (grid) {
                    posterRows(
                        films,
                        columns,
                        key ?: "",
                        current,
                        catalog,
                        client,
                        onOpen,
                    )
                } else {
                    // Each row key combines group key, index and film, so keys stay unique across
                    // groups.
                    itemsIndexed(
                        films,
                        key = { index, film -> itemKey(key ?: "", index, film) },
                    ) { index, film ->
                        filmRow(index, film, films, current, onOpen, catalog, client)
                    }
                }
            }
        }
        // Follows the not-found item too, since it depends only on the shelf's own movies.
        if (mine.isNotEmpty()) item(key = "count") {
            shelfCountHintItem(shown, mine, queryState, this)
        }
    }
    // Placed after the list within the constraints box, it sits over the list's end edge and
    // tracks the same list state.
    VerticalScrollbarFor(
        list,
        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
}
