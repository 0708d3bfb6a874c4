/*
 * Builds a Compose film shelf page. MovieShelfPage seeds search text, sort and a hide-watched flag
 * from MovieSharedState, keys them on trash, and recomputes the visible list through
 * moviesForShelf. It renders that list as a lazy column with a header, a search row, sort buttons
 * and a tiled poster grid. Taps open a film or toggle a selection of ids, and the info action sets
 * editing, which opens a rename dialog that reports through shared.alert. Private helpers group
 * MovieItem lists by release year or added label, and name sort options for a picker sheet.
 */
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

// Pieces of a shelf page written for another model of the film list (files with progress,
// a trash, air dates): nothing in this one fits them, so they stay out of the build.

/**
 * Groups titles by the year of their date; winter and summer months get a label spanning
 * two years. Summer titles keep a chronological order inside their group.
 */
private fun groupsOf(shown: List<MovieItem>, current: MovieShelf, sort: MovieSort): List<Pair<String, List<MovieItem>>> {
    // These ids are used only for the month check below, which decides whether the year groups get
    // merged.
    val ids = shown.map { it.id }
    // Prefers the shelf's added value when it has at least four characters and otherwise falls
    // back to the item's released field, so the result can still be null.
    fun release(id: String) = current.added(id)?.takeIf { it.length >= 4 } ?: shown.find { it.id == id }?.released
    fun label(r: String?): String {
        // An item whose date is null or shorter than four characters gets an empty label, and
        // filterKeys later drops it from every group.
        val y = r?.take(4)?.takeIf { it.length == 4 } ?: return ""
        // The month is read from the characters at positions 5 and 6, so "2023-07-14" gives "07"
        // and then 7. A date that is too short or not numeric there gives null.
        val m = r.getOrNull(5)?.let { r.getOrNull(6)?.let { d -> "" + it + d }?.toIntOrNull() }
        // December to February is labelled with the previous year, so "2024-01-10" becomes
        // "2023/24". June to August is labelled with the next year, so "2023-07-14" also becomes
        // "2023/24". Other months, or no month, keep the plain year "2023".
        return when (m) { null -> y; 12, 1, 2 -> "" + (y.toInt() - 1) + "/" + y.takeLast(2); 6, 7, 8 -> "" + y + "/" + (y.toInt() + 1).toString().takeLast(2); else -> y }
    }
    fun summer(id: String): Boolean {
        // Uses the same two-character month parse as label, but against release(id) directly.
        val m = release(id)?.getOrNull(5)?.let { release(id)?.getOrNull(6)?.let { d -> "" + it + d }?.toIntOrNull() }
        return m in 6..8
    }
    // groupBy keeps groups in the order their first item appears in shown. Only groups whose label
    // contains that word are re-sorted, with summer titles first and then by raw release string.
    // All other groups keep their input order.
    val groups = shown.groupBy { label(release(it.id)) }.filterKeys { it.isNotEmpty() }
        .map { (l, t) -> l to (if (l.let { "Лето" in it }) t.sortedWith(compareBy<MovieItem> { summer(it.id).not() }.thenBy { release(it.id) ?: "" }) else t) }
    // When no title has a month, the groups are merged into one group per year.
    val monthSensitive = ids.any { release(it)?.length?.let { l -> l >= 7 } ?: false }
    // This is true when every label is a four-digit year, a split label with "/", contains that
    // word, or is empty.
    val yearListed = groups.map { it.first }.all { it.matches(Regex("""\d{4}""")) || it.contains("/") || "Лето" in it || it.isEmpty() }
    // If every label is a bare year and no release string reaches seven characters, the items are
    // regrouped straight from their first four characters, again in first-seen order.
    return if (groups.all { it.first.matches(Regex("""\d{4}""")) } && !monthSensitive) {
        shown.groupBy { release(it.id)?.take(4)?.takeIf { y -> y.length == 4 } ?: "" }
            .filterKeys { it.isNotEmpty() }.toList()
    } else if (yearListed && !monthSensitive) {
        // Merges groups that share their first four characters, for example "2023" and "2023/24"
        // under "2023". It flattens their items in group order and sorts the groups by that year
        // key.
        groups.groupBy { it.first.take(4).ifEmpty { "" } }
            .filterKeys { it.isNotEmpty() }.toList().map { (y, p) -> y to p.flatMap { it.second } }.sortedBy { it.first }
    } else groups
}

/** Noms de tri donnés au chercheur en langage simple. */
private fun MovieSort.label(): String = when (this) {
    // These are the display names listed by SortSheet, one per MovieSort case covered here.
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
    // Only the two date sorts look at airWindow; every other sort groups by the added label.
    val date = by == MovieSort.DateAsc || by == MovieSort.DateDesc
    val groups = mutableMapOf<String, MutableList<MovieItem>>()
    for (row in rows) {
        // For a date sort, the key is the first four characters of airWindow's string form,
        // falling back to the added label. Otherwise only enteredAt's label is used, and a null
        // from either path falls to the shared no-date key.
        val key = if (date) row.airWindow?.toString()?.take(4) ?: enteredAt(row)?.toAddedLabel()
        else enteredAt(row)?.toAddedLabel()
        // Un film sans date atterrit toujours au même endroit du rayon.
        groups.getOrPut(key ?: "Sans date de diffusion") { mutableListOf() }.add(row)
    }
    // mutableMapOf keeps insertion order, so groups appear in the order their first film appears
    // in rows. This path only ever produces MovieGroup entries, never Poster entries.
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
    // For enum constants, identity comparison with !== gives the same result as !=, so the Rating
    // sort always falls to the flat branch.
    groupEntries(rows, by, enteredAt)
} else {
    // Each flat poster is keyed by the film's url.
    rows.map { MovieShelfEntry.Poster(it.url, it) }
}

/** Feuille de choix du tri. */
@Composable
private fun SortSheet(sort: MovieSort, onDismiss: () -> Unit, onSort: (MovieSort) -> Unit) {
    // Picking a choice calls onSort only and does not call onDismiss, so the caller decides
    // whether the sheet closes.
    AdaptiveSheet(onDismiss = onDismiss) {
        Text(text = "Trier par", style = MaterialTheme.typography.titleMedium)
        // One radio row is shown per MovieSort entry, and the row for the current sort is marked
        // selected.
        for (choice in MovieSort.entries) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = sort == choice, onClick = { onSort(choice) })
                Text(choice.label())
            }
        }
    }
}

/**
 * The opt-in covers SingleChoiceSegmentedButtonRow and SegmentedButton, which the Material 3 API
 * marks experimental.
 */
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
    // The query is keyed on trash, so switching between the shelf and the trash reruns this
    // initializer instead of reusing the saved text.
    var query by
        rememberSaveable(trash) {
            mutableStateOf(
                when {
                    // The reset flag and trash mode both start from an empty query. Only the main
                    // shelf restores the last shared search.
                    shared.resetShelfSearch -> ""
                    trash -> ""
                    else -> shared.searchQuery
                },
            )
        }
    // Runs on first composition and on every query or trash change. It always asks the list to
    // scroll to the top, and it copies the query back only outside trash, so searching the trash
    // never overwrites the shelf's search.
    LaunchedEffect(query, trash) {
        shared.shelfListScrollToTop = true
        if (!trash) shared.searchQuery = query
    }
    // Trash mode always starts sorted by AddedNewest, ignoring shared.sort. Within this function,
    // later sort changes stay in this local state.
    val sort =
        rememberSaveable(trash) { mutableStateOf<MovieSort>(if (trash) MovieSort.AddedNewest else shared.sort) }
    // In trash, watched titles are never hidden on entry.
    val hideWatched = rememberSaveable(trash) { mutableStateOf(if (trash) false else shared.hideWatched) }
    // The selection is not keyed on trash; instead, the trash button clears it before the mode
    // switches.
    var selected by rememberSaveable { mutableStateOf<Set<Long>>(setOf()) }
    // Plain remember is used here, so an open rename dialog does not survive activity recreation.
    var editing by remember { mutableStateOf<MovieProgress?>(null) }
    var pullRefreshing by remember { mutableStateOf(false) }
    // Pull-to-refresh and the rename action each launch on their own composition-bound scope.
    val pullRefreshScope = rememberCoroutineScope()
    val scope = rememberCoroutineScope()
    // While anything is selected, the posters drop their add and info actions, as set below.
    val inSelection = selected.isNotEmpty()
    // The list is recomputed only when one of these keys changes, for example a new progress list
    // or an edit to the query.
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
                    // Because the reset sits in finally, the indicator is cleared even if the
                    // launched work throws or is cancelled.
                    pullRefreshing = false
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The bottom padding keeps the last poster row and the empty text clear of the screen
        // edge.
        LazyColumn(modifier = Modifier.fillMaxSize().handSurface(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Шапка: заголовок + счётчик. В корзине — «назад» к полке,
            // в основной полке — «корзина» (переключение через shared.inTrash).
            item {
                // The counter shows visible.size, which is the count after search, sort and
                // hide-watched filtering, not the full progress list.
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
                                // The selection is cleared before shared.inTrash flips, so ids
                                // picked on the shelf are not carried into the trash view.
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
                // The 980dp cap matches the grid's maximum width below, so the search row lines up
                // with the posters.
                Row(
                    modifier =
                        Modifier
                            .widthIn(max = 980.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each keystroke updates query, which both refilters visible and triggers the
                    // LaunchedEffect above.
                    AppTextField(
                        query,
                        { query = it },
                        Modifier.weight(1f),
                        placeholder = { AppText("Поиск") },
                        leadingIcon = { Icon(AppIcons.Search, contentDescription = null) },
                        singleLine = true,
                    )
                    Spacer(Modifier.width(10.dp))
                    // The grid flag is owned by the caller: this control only reports the choice
                    // through onGrid.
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
                    // itemShape takes the index and the count so that only the outer buttons get
                    // rounded ends.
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
                // BoxWithConstraints provides the maxWidth that the column count is derived from.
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
                    // Usable width is the smaller of maxWidth and 980dp, minus both side pads. For
                    // maxWidth 400dp this gives 368dp.
                    val space = minOf(maxWidth, 980.dp) - pad * 2
                    // The column count assumes tiles of maxTile plus a gap: (368 + 14) / (130 +
                    // 14) is about 2.65, which becomes 2. The result is never below 1.
                    var columns = ((space + gap) / (maxTile + gap)).toInt().coerceAtLeast(1)
                    // The available space is then split evenly, so (368 − 14) / 2 gives tiles of
                    // 177dp, wider than maxTile.
                    val tile = (space - gap * (columns - 1)) / columns
                    // With the numbers above, 32 + 354 + 14 = 400dp, capped at maxWidth.
                    val itemWidth = (pad.times(2) + tile * columns + gap * (columns - 1)).coerceAtMost(maxWidth)
                    // fit is floor(400 / (177 + 14)), which is 2, so columns stays 2 here. The
                    // tile width is not recomputed if fit lowers the count.
                    val fit = kotlin.math.floor((maxWidth / (tile + gap)).toDouble()).toInt()
                    columns = columns.coerceAtMost(fit).coerceAtLeast(1)
                    val maxRowWidth = kotlin.math.min(maxWidth.value.toDouble(), 980.0).dp
                    Column(
                        modifier = Modifier.widthIn(max = maxRowWidth).fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(gap * 2),
                    ) {
                        // chunked leaves a shorter final row whenever the item count is not a
                        // multiple of columns.
                        visible.chunked(columns).forEach { rowItems ->
                            Row(
                                modifier = Modifier.width(itemWidth),
                                horizontalArrangement = Arrangement.spacedBy(gap),
                            ) {
                                // In selection mode a tap toggles the film's id, and otherwise it
                                // opens the film. A long press always toggles, which is how
                                // selection mode starts.
                                rowItems.forEach { item ->
                                    Box(
                                        modifier =
                                            Modifier
                                                .width(tile)
                                                .combinedClickable(
                                                    onClick = {
                                                        if (selected.isNotEmpty()) selected = selected.toggle(item.film.id)
                                                        else shared.openFilm = item.film
                                                    },
                                                    onLongClick = { selected = selected.toggle(item.film.id) },
                                                ),
                                    ) {
                                        // Статус внизу плаката («Не начато», «[N] серия», «[N] сезон»).
                                        // В корзине скрыт.
                                        val statusText = if (trash) "" else when {
                                            // Without an age the film reads as not started. Series
                                            // show their episode label.
                                            item.age == null -> "Не начато"
                                            // The season suffix follows Russian plural rules. A
                                            // number ending in 1 but not 11 gets "сезон", so 21
                                            // gives "сезон" while 11 and 3 give "сезона".
                                            item.kind == MovieType.Series -> "${item.episodeLabel} серия"
                                            else -> "${item.seasonNumber} ${if (item.seasonNumber % 10 == 1 && item.seasonNumber % 100 != 11) "сезон" else "сезона"}"
                                        }
                                        // A missing age is drawn as 0 percent watched, and the
                                        // play cell text is filled only in trash.
                                        PosterCardView(
                                            cover = item.film.coverUrl,
                                            title = item.film.title,
                                            watchedPercent = (item.age ?: 0).toDouble(),
                                            playText = if (trash) playCell(item.film, item.kind, item.len) else "",
                                            statusText = statusText,
                                            selected = item.film.id in selected,
                                            onAddClick =
                                                if (inSelection) {
                                                    // A null callback removes the add action while a
                                                    // selection is active.
                                                    null
                                                } else {
                                                    {
                                                        if (trash) {
                                                            // In trash the add action restores the film and
                                                            // confirms with an alert that carries no search
                                                            // result.
                                                            shared.movies.restore(item.film.id)
                                                            shared.alert = Pair("Восстановлено.", null)
                                                        } else {
                                                            // On the shelf the action flips the watched state,
                                                            // passing the opposite of finished.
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
                                    // The spacer's weight takes up the share of the missing
                                    // columns, so a short last row keeps full-width tiles aligned
                                    // with the rows above.
                                    Spacer(Modifier.weight((columns - rowItems.size).toFloat()))
                                }
                            }
                        }
                    }
                }
            }

            if (visible.isEmpty()) {
                // The trash and the shelf each use their own empty message.
                item { AppEmptyText(if (trash) AppCopy.Common.trashEmpty else emptyText) }
            }

        }
    }

    // Диалог переименования файла.
    if (editing != null) {
        // The entry is copied to a local so the dialog's lambdas keep it even after editing is set
        // back to null.
        val current = editing!!
        // Shows the message with an optional search candidate, records the film id in listChanged,
        // and closes the dialog.
        fun done(
            message: String,
            search: SearchResult?,
            filmId: Long,
        ) {
            shared.alert = Pair(message, search)
            shared.listChanged = filmId
            editing = null
        }
        // Entries already marked finished get a dialog with no name field, where confirm and
        // dismiss both just close it.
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

            // This dialog is for unfinished entries and offers a name field seeded with the file
            // name minus its extension.
            AppAlert(
                show = true,
                onDismiss = { editing = null },
                onConfirm = {
                    scope.launch {
                        // The new name is trimmed before it is compared with the current name or
                        // passed on.
                        val next = newName.trim()
                        // An empty or unchanged name returns early without clearing editing, so
                        // the dialog stays open.
                        if (next.isEmpty() || next == movieFileNameWithoutExtension(current.nameOnly)) return@launch

                        // The call receives the film id, relative path, current name and trimmed
                        // new base name.
                        val r = shared.movies.renameMovieFile(current.film.id, current.relPath, current.nameOnly, next)
                        if (r.isOk) {
                            // After a successful rename, a search candidate is derived from the
                            // new name and the entry's kind using shared.tmdb.
                            val search = movieSearchCandidateForName(next, current.kind, shared.tmdb)
                            // A non-blank play(r) turns the success message into a partial-error
                            // message that includes that text. Both outcomes go through done.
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
 * Every MovieMediaKind maps to MovieType.Movie here.
 */
private val MovieMediaKind.rename: MovieType get() = MovieType.Movie
/**
 * Every MovieType yields the same AppCopy.Movies.group text.
 */
private fun MovieType.requiredExceptionRenameDesc(): String = AppCopy.Movies.group
