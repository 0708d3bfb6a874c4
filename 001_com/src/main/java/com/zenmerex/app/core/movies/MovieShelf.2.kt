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
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.barsPadding
import com.zenmerex.app.ui.widestWordWidth

// The common measure every poster row shares: the text wraps each word on its
// own, so a column has to be wide enough to hold the longest single word,
// and there are never fewer than two columns.
@Composable
private fun BoxWithConstraintsScope.ShelfList(
    mine: List<MovieItem>,
    shown: List<MovieItem>,
    groups: List<Pair<String?, List<MovieItem>>>,
    grid: Boolean,
    current: MovieShelf,
    loaded: Boolean,
    shownNameState: MutableState<String?>,
    counts: Map<MovieShelf, Int>,
    queryState: MutableState<String>,
    known: Boolean,
    sort: MovieSort,
    orderingState: MutableState<MovieSort>,
    catalog: LoadedCatalog?,
    client: HappierClient?,
    list: LazyListState,
    onOpen: (MovieItem) -> Unit,
    onPick: (MovieItem) -> Unit,
    onGrid: (Boolean) -> Unit,
    onFind: (MovieShelf) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val nameStyle = posterNameStyle()
    val widestName = remember(shown, nameStyle, measurer) {
        // 0 when nothing is shown, so need falls to the padding alone.
        shown.maxOfOrNull { widestWordWidth(it.title, nameStyle, measurer) } ?: 0
    }
    val density = LocalDensity.current
    // Content is capped at 980dp, less 32dp of side margin.
    val area = minOf(maxWidth, 980.dp) - 32.dp
    val need = with(density) { widestName.toDp() } + POSTER_NAME_PAD * 2 + 4.dp
    // For a 980dp-wide screen, area is 948dp and 948 / 116 gives 8. Narrow screens still try 3
    // first.
    val most = (area / 116.dp).toInt().coerceIn(3, 8)
    // Counts from most down to 2 and takes the first that fits, falling back to 2 even when need
    // is not met. For area 368dp and need 120dp: 3 gives (368 - 20) / 3 = 116 and fails, so 2
    // columns are used.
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
        // Sorting only appears on seen shelves holding at least two films.
        if (current.seen && mine.size > 1) {
            item(key = "sort") {
                sortRow(orderingState, sort)
            }
        }
        if (current == MovieShelf.Unsure && mine.isNotEmpty()) {
            item(key = "sort-out") {
                sortOutRow(onPick)
            }
        }
        when {
            // Placeholder cells while nothing has loaded yet.
            !loaded && mine.isEmpty() -> {
                val cells = (0 until 4).toList()
                itemsIndexed(cells, key = { i, cell -> loadingKey(i, cell) }) { _, _ ->
                    loadingCell()
                }
            }
            mine.isEmpty() -> item(key = "empty-${current.name}") {
                emptyRow(current, onFind, onPick)
            }
            shown.isEmpty() -> item(key = "nothing") {
                nothingRow(current, onFind, queryState)
            }
            else -> groups.forEach { (key, films) ->
                if (key != null) item(key = "t-${current.name}-$key") {
                    groupHeader(key, films)
                } else item(key = "t-${current.name}-gap") { }
                // Grid shows poster rows; otherwise one row per film.
                if (grid) {
                    posterRows(
                        films,
                        columns,
                        key,
                        current,
                        catalog,
                        client,
                        onOpen,
                    )
                } else {
                    itemsIndexed(
                        films,
                        key = { index, film -> filmKey(key, index, film) },
                    ) { index, film ->
                        filmRow(index, film, films, current, onOpen, catalog, client)
                    }
                }
            }
        }
        // The count row is left out on an empty shelf.
        if (mine.isNotEmpty()) item(key = "count") {
            countRow(shown, mine, queryState)
        }
    }
    // Drawn over the list at the right edge, driven by the same list state.
    VerticalScrollbarFor(
        list,
        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
}
