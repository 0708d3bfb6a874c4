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

// The shelves a title can be added to.
private val ADDABLE = setOf(MovieShelf.Want, MovieShelf.Watched)

// Month names, January to December.
private val MONTHS = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
)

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
 * A bottom sheet for choosing the shelf's sort. Picking a sort sorts the shelf and closes
 * the sheet.
 */
@Composable
private fun SortSheet(current: MovieSort, onClose: () -> Unit, onPick: (MovieSort) -> Unit) {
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
