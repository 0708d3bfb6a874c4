/*
 * Composable screen for finding a movie to put on a given shelf, searching both a loaded catalog
 * and the user's own movies. Typing updates `query`, which drives a delayed background catalog
 * search; `results` merges those hits with local matches into the list drawn row by row by
 * `FoundRow`. When the query is blank, the screen shows either a hint or a list picked once from
 * the Want shelf (Watched shelf only, not in search mode). While `catalog.catalog` is null, the
 * list shows own matches, placeholder rows or an error with a retry that calls `catalog.ensure()`
 * again. Row buttons send the shelf status through `client.movies.answerSoon`, and manual entry
 * goes to `onManual` with the trimmed query.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.barsPadding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Passed to `cat.search` together with the query on every catalog search.
 */
private const val FOUND = 40

/**
 * Shared label for both manual-entry actions: the empty-state button and the row after results.
 * Both call `onManual` with the trimmed query.
 */
const val NOT_IN_CATALOG = "Добавить фильм, которого нет в каталоге"

/**
 * Поиск фильма для полки [shelf]: по каталогу и по своим фильмам. При [search] — заголовок
 * «Найти фильм» и без списка из «Хочу посмотреть».
 */
@Composable
fun MovieFindPage(
    client: HappierClient,
    catalog: CatalogLoad,
    shelf: MovieShelf,
    all: List<MovieItem>,
    loaded: Boolean,
    index: MovieIndex,
    search: Boolean = false,
    onBack: () -> Unit,
    onOpen: (FoundMovie, MovieItem?) -> Unit,
    onManual: (String) -> Unit,
) {
    // Подгружаем каталог при входе на экран.
    LaunchedEffect(Unit) { catalog.ensure() }

    // Survives screen recreation, so a restored non-blank query restarts the catalog search
    // through the effect below.
    var query by rememberSaveable { mutableStateOf("") }
    val cat = catalog.catalog
    // Plain `remember`, not saveable: after recreation it starts empty and is refilled only when
    // the effect below runs again.
    var fromCatalog by remember { mutableStateOf<List<FoundMovie>>(emptyList()) }
    // Пауза ~150мс перед тяжёлым поиском — дебаунс ввода: ищем один раз, когда набор приостановится.
    // Без каталога или при пустом запросе сбрасываем сразу. Сам поиск — на фоновом dispatcher.
    LaunchedEffect(query, cat) {
        // The effect is keyed on `query` and `cat`, so a new keystroke cancels the pending
        // `delay`. For example, typing "a" then "ab" within 150 ms runs only the search for "ab".
        fromCatalog = if (cat == null || query.isBlank()) {
            emptyList()
        } else {
            delay(150)
            // The result is assigned back in the effect's own coroutine, so only the search work
            // itself leaves the composition thread.
            withContext(Dispatchers.Default) { cat.search(query, FOUND) }
        }
    }
    // Recomputed whenever catalog hits, own movies, the index, the query or the catalog change.
    val found = remember(fromCatalog, all, index, query, cat) {
        results(fromCatalog, all, index, query, cat)
    }

    // Список из «Хочу посмотреть» отбираем один раз, когда фильмы загружены, и дальше держим по id.
    // rememberSaveable: отбор переживает пересоздание экрана.
    var wishedIds by rememberSaveable { mutableStateOf<List<String>?>(null) }
    // The key is a Boolean, so the effect reruns only when it flips, typically from false to true.
    // The null check keeps the first selection fixed even if `all` later changes.
    LaunchedEffect(loaded || all.isNotEmpty()) {
        if (wishedIds == null && (loaded || all.isNotEmpty())) {
            // Only the Watched shelf gets suggestions. Other shelves store an empty list, which
            // makes a blank query show the hint.
            wishedIds = if (shelf == MovieShelf.Watched) {
                val want = MovieShelf.Want
                val wanted = all.filter(want::has)
                // Only ids are kept: the rows are rebuilt from the current `byId`, so they reflect
                // later edits to those movies.
                want.order(wanted, MovieSort.Watched).map { it.id }
            } else {
                emptyList()
            }
        }
    }
    // Lookup from id to the latest movie object, rebuilt whenever `all` changes.
    val byId = remember(all) { all.associateBy { it.id } }
    // Ids whose movie is no longer in `all` are dropped by `mapNotNull` instead of failing.
    val wished = remember(wishedIds, byId, cat) {
        (wishedIds ?: emptyList()).mapNotNull { byId[it] }
            .map { Found(MovieDeck.described(it, cat), it) }
    }

    // Фокус на поле ввода ставим один раз; флаг переживает пересоздание экрана.
    val requester = remember { FocusRequester() }
    // Saveable so the once-only focus request is not repeated after recreation.
    var focused by rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // `imePadding` shrinks the page when the keyboard opens, keeping the list above it.
    UnderBars(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding(),
        head = {
        PageBar(if (search) "Найти фильм" else findTitle(shelf), onBack, close = true)
        },
        top = {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            AppTextField(
                value = query, onValueChange = { query = it },
                label = { AppText("Фильм или сериал") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                modifier = readable(Modifier)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .focusRequester(requester),
                singleLine = true,
            )
            // Keyed on `Unit`, so it runs when this text field enters composition; the `focused`
            // flag stops repeat requests.
            LaunchedEffect(Unit) {
                if (!focused) {
                    requester.requestFocus()
                    focused = true
                }
            }
        }
        },
        content = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = barsPadding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Каталог не загрузился: сообщаем и даём повторить.
                val problem = catalog.problem
                // The error shows only while no catalog is available. A problem reported alongside
                // an already loaded catalog is not shown.
                if (problem != null && cat == null) {
                    item(key = "problem") {
                        Box(readable(Modifier).padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                            Notice(
                                "$problem. Свои фильмы ищутся и так.",
                                isError = true,
                                actionLabel = "Повторить",
                                onAction = { catalog.ensure() },
                            )
                        }
                    }
                }
                if (query.isBlank()) {
                    // Search mode always shows the hint for a blank query, even when suggestions
                    // exist.
                    if (wished.isEmpty() || search) item(key = "hint") {
                        AppText("Начните вводить название фильма или сериала.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = readable(Modifier).padding(16.dp))
                    } else {
                        item(key = "wished-title") { GroupTitle("Из «Хочу посмотреть»", wished.size, readable(Modifier)) }
                        // The "w-" prefix keeps these keys separate from the fixed keys of the
                        // other items in this list.
                        itemsIndexed(wished, key = { _, f -> "w-${f.key}" }) { _, f -> FoundRow(f, shelf, client, onOpen) }
                    }
                } else {
                    // Same value as the outer `problem`, read again for this branch.
                    val problem = catalog.problem
                    // Three cases: any results; catalog still loading with no error
                    // (placeholders); otherwise nothing found, which covers an empty loaded
                    // catalog result and a failed catalog with no own matches.
                    if (found.isNotEmpty()) {
                        item(key = "found-title") { AppText("Найдено в каталоге", style = MaterialTheme.typography.titleSmall, modifier = readable(Modifier).padding(16.dp)) }
                        itemsIndexed(found, key = { _, f -> f.key }) { _, f -> FoundRow(f, shelf, client, onOpen) }
                    } else if (cat == null && problem == null) {
                        // Каталог ещё грузится: вместо «ничего не нашли» — заглушки строк.
                        itemsIndexed(List(3) { it }, key = { _, it -> "skeleton-$it" }) { _, _ -> SkeletonRow() }
                    } else {
                        // Offers manual entry so the user is not stuck when neither source
                        // matches.
                        item(key = "none") {
                            Box(readable(Modifier).padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                                EmptyState(Icons.Outlined.SearchOff, "Не нашли «${query.trim()}»",
                                    "В каталоге — известные фильмы и сериалы. Нет нужного — добавьте его сами, без каталога.",
                                    actionLabel = NOT_IN_CATALOG, onAction = { onManual(query.trim()) })
                            }
                        }
                    }
                    // Каталог ещё грузится: найдено пока только среди своих фильмов.
                    if (cat == null && catalog.problem == null && found.isNotEmpty()) {
                        // Shown below own matches while the catalog is still null and has no
                        // error, because catalog hits may still be added.
                        item(key = "loading") {
                            Box(readable(Modifier).padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                                Notice("Проверяю по всей базе...", isError = false)
                            }
                        }
                    }
                    // Своя карточка, если нужного фильма нет среди найденного.
                    if (found.isNotEmpty()) item(key = "manual") {
                        Column(readable(Modifier).padding(horizontal = 16.dp)) {
                            Group {
                                ActionRow(NOT_IN_CATALOG, Icons.Outlined.Add) { onManual(query.trim()) }
                            }
                        }
                    }
                }
            }
            // Bound to the same `listState` as the list, so it follows its scroll position.
            VerticalScrollbarFor(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
        },
    )
}

/**
 * Page title when not in search mode; Watched has its own wording, and every other shelf uses its
 * title.
 */
private fun findTitle(shelf: MovieShelf) = when (shelf) {
    MovieShelf.Watched -> "Добавить в просмотренные"
    else -> "Добавить в «${shelf.title}»"
}

/** Найденное: сначала каталог, затем своё, не повторяя. */
private fun results(
    fromCatalog: List<FoundMovie>, all: List<MovieItem>, index: MovieIndex, query: String, cat: LoadedCatalog?,
): List<Found> {
    // Guards against listing every own movie for an empty query.
    if (query.isBlank()) return emptyList()
    // `index.find` links each catalog hit to an existing own movie, or to null when there is none.
    val catalog = fromCatalog.map { Found(it, index.find(it)) }
    // Ids of own movies already represented by a catalog hit, so they are not listed twice.
    val there = catalog.mapNotNull { it.item?.id }.toSet()
    // Own matches not linked to a catalog hit, most recently updated first, placed after all
    // catalog hits.
    val own = MovieSearch.filter(all, query)
        .filter { it.id !in there }
        .sortedByDescending { it.updatedAt }
        .map { Found(MovieDeck.described(it, cat), it) }
    // `distinctBy` keeps the first entry for each key, so a catalog entry wins over an own entry
    // with the same key.
    return (catalog + own).distinctBy { it.key }
}

@Composable
private fun FoundRow(f: Found, shelf: MovieShelf, client: HappierClient, onOpen: (FoundMovie, MovieItem?) -> Unit) {
    // Current mark of the user's copy; null when the movie is not among own movies.
    val now = f.item?.marked
    // Подпись: данные фильма и текущая отметка, если она не с этой полки.
    val sub = listOfNotNull(
        line(f.film).takeIf { it.isNotEmpty() },
        now?.takeIf { it !in shelf.statuses }?.let { "сейчас: ${it.title.lowercase()}" },
    ).joinToString(" · ")
    // Opening passes both the film and the own item (possibly null) so the caller can tell whether
    // it already exists.
    FilmRow(f.film.title, sub, posterPath = null, onClick = { onOpen(f.film, f.item) },
        cover = rememberCover(f.film, client)) {
        // A movie already marked with one of this shelf's statuses shows a check and that status.
        // Anything else, such as a movie marked Want on the Watched page, gets a button that sends
        // `shelf.status` along with the own id, if there is one.
        when {
            // Фильм уже на этой полке — показываем отметку вместо кнопки.
            now != null && now in shelf.statuses -> Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                AppText(
                    now.title,
                    modifier = Modifier.padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            else -> RowActionButton(shelf.status.title) { client.movies.answerSoon(f.film, shelf.status, f.item?.id) }
        }
    }
}
