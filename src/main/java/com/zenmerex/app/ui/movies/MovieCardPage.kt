/*
 * Renders the full-page card for one film. The header holds the poster, title, badges and, on wide
 * screens, the status buttons. Below it come the user's mark, day and note, the catalog-link
 * warning, possible duplicates, description, people, scores and outbound links. MovieCardPage owns
 * the scroll, undo and share state and passes each section the FoundMovie, the FilmFacts from
 * rememberFilmFacts and the optional saved MovieItem; sections that need that item are skipped
 * when it is null. movieCardPageKeep and linkFoundMovie write a changed copy of the newest stored
 * item in client.movies through saveSoon, so an old snapshot held by the card does not overwrite
 * later edits.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.PillShape
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.cardShadow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.DayPickerDialog
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.theme.inkOn
import java.time.LocalDate
import androidx.compose.material.icons.outlined.LinkOff
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieLinker
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.runtime.LaunchedEffect
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.Hue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import com.zenmerex.app.ui.ItemRow
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.ui.BarInsets
import com.zenmerex.app.ui.twoColumns
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.DropdownMenuItem
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.Event
import androidx.compose.runtime.saveable.rememberSaveable
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.TextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextBlock
import com.zenmerex.app.ui.TextSkeleton
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material.icons.outlined.Star
import androidx.compose.ui.platform.UriHandler
import com.zenmerex.app.core.movies.KinopoiskRating
import com.zenmerex.app.core.movies.Critic
import com.zenmerex.app.core.movies.imdbUrl
import com.zenmerex.app.core.movies.kinopoiskUrl
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.automirrored.outlined.StarHalf
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.LocalBarInsets
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.Undo
import com.zenmerex.app.ui.UndoBar
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.WholeWordsText
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import com.zenmerex.app.ui.AlertDialog
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.key
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.GroupSeparator
import com.zenmerex.app.ui.Hint

/** ⤴ Пилюля «Поделиться». */
@Composable
fun SharePill(modifier: Modifier = Modifier, onClick: () -> Unit) = PillButton(
    "Поделиться", onClick, modifier = modifier.cardShadow(shape = PillShape),
    variant = ButtonKind.Secondary, size = ButtonSize.Small, leadingIcon = Icons.Outlined.IosShare,
    colors = ButtonDefaults.buttonColors(
        containerColor = cardColor(), contentColor = MaterialTheme.colorScheme.onSurface,
    ),
)

/**
 * first throws NoSuchElementException when no shelf carries the given status, so every MovieStatus
 * reaching this helper, such as a marked status in AlikeRows, needs a matching MovieShelf entry.
 */
private fun shelfOf(status: MovieStatus): MovieShelf = MovieShelf.entries.first { it.status == status }

/**
 * Edit is always offered; reset while the film has marks; unrate only when it has a rating.
 */
@Composable
private fun FilmMenu(
    item: MovieItem,
    onEdit: () -> Unit,
    onReset: () -> Unit,
    onUnrate: () -> Unit,
) {
    // The state object itself is kept, not just its value, so FilmMenuItems can close the menu
    // before it runs the chosen action.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    Box {
        IconButton(onClick = { open = true }) { Text("⋯", fontSize = 18.sp) }
        // Dismissing from outside only sets open back to false; no action runs.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            FilmMenuItems(onEdit, item, onReset, onUnrate, openState)
        }
    }
}

@Composable
private fun Badge(text: String, color: Color, strong: Boolean = false) {
    // A strong badge uses the full colour, text coloured by inkOn(color) and semibold weight. A
    // plain badge fades the colour to 70% alpha and keeps the surface text colour. maxLines = 1
    // keeps a long label on a single line inside the rounded pill.
    AppText(
        text,
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (strong) color else color.copy(alpha = 0.7f))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = if (strong) FontWeight.SemiBold else null,
        color = if (strong) inkOn(color) else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
    )
}

// Status buttons for the movie, showing the status it is currently marked with.
@Composable
private fun Answers(item: MovieItem?, onStatus: (MovieStatus) -> Unit, modifier: Modifier = Modifier) {
    // A null item passes null to StatusButtons, so no status is shown as current, but taps still
    // reach onStatus.
    StatusButtons(item?.marked, onStatus, modifier.padding(vertical = 8.dp))
}

// Shown only once the movie is marked as seen.
@Composable
private fun MarkCard(item: MovieItem, onMark: (Int) -> Unit) {
    // An unmarked film (marked is null) and a film marked with a status that is not seen both
    // return here, so the rating card appears only after the film is watched.
    if (item.marked?.seen != true) return
    CardSurface(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Column(Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 12.dp)) {
            AppText(
                "Моя оценка",
                Modifier.padding(start = 2.dp, bottom = 10.dp),
                style = MaterialTheme.typography.titleSmall,
                weight = FontWeight.SemiBold,
            )
            // The current rating may be null; each mark picked in MarkPills reaches onMark as an
            // Int, which the caller stores as the rating through keepWas.
            MarkPills(item.rating, onMark)
        }
    }
}

// The user's own part of the card: the watched day and the note, each edited in its own dialog.
@Composable
private fun Mine(item: MovieItem, keep: ((MovieItem) -> MovieItem) -> Unit) {
    // Both dialog flags are held with plain remember, so they are not saved across activity
    // recreation and reset whenever Mine leaves the composition.
    var pickDay by remember { mutableStateOf(false) }
    var writing by remember { mutableStateOf(false) }
    Group {
        val marked = item.marked
        // The watch-day row is shown only for a seen film; the note row below is shown in every
        // case.
        if (marked?.seen == true) {
            NavRow(
                title = "Когда смотрел",
                trailing = dayWords(item.watched) ?: "Не указан",
                icon = Icons.Outlined.Event,
                iconColor = Hue.Blue,
                onClick = { pickDay = true },
            )
        }
        // A note made only of spaces counts as empty and shows the invitation text instead of
        // blank space.
        NavRow(
            title = "Впечатление",
            subtitle = item.note?.trim()?.takeIf { it.isNotEmpty() } ?: "Написать пару слов",
            icon = Icons.AutoMirrored.Outlined.Notes,
            iconColor = Hue.Violet,
            onClick = { writing = true },
        )
    }
    if (pickDay) {
        // A stored day that LocalDate.parse rejects becomes null through runCatching instead of
        // crashing, so the picker opens with no preselected day. Days are written by mineDayChosen
        // as LocalDate.toString, which is the same ISO form parse reads.
        val date = item.watched?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        DayPickerDialog(
            date = date,
            onDismiss = { pickDay = false },
            title = "\u041a\u043e\u0433\u0434\u0430 \u0441\u043c\u043e\u0442\u0440\u0435\u043b",
            clearLabel = if (item.watched != null) "\u0423\u0431\u0440\u0430\u0442\u044c \u0434\u0435\u043d\u044c" else null,
            onClear = remember(keep) { { keep { mineClear(it) } } },
            onPick = remember(keep) { { day -> mineDayChosen(keep, day) } },
        )
    }
    // The sheet gets the raw note. Trimming, and storing blank text as null, happen only on save
    // in noteSheetContent.
    if (writing) {
        val note = item.note
        NoteSheet(
            note,
            remember { { writing = false } },
            remember(keep) { { text -> mineNoteChanged(keep, text) } },
        )
    }
}

/**
 * Предупреждение для записи, к которой не привязан фильм из каталога (нет wikidata ни у записи,
 * ни у найденного фильма), с действием «найти в каталоге».
 */
@Composable
private fun CatalogLink(client: HappierClient, catalog: LoadedCatalog?, item: MovieItem, film: FoundMovie) {
    // A Wikidata id on either the item or the found film counts as linked, so neither the warning
    // nor the picker is composed.
    if (item.wikidata != null || film.wikidata != null) return
    val openState = remember { mutableStateOf(false) }
    var open by openState
    // Only a Choose result yields candidates; any other Link result, or a missing catalog, gives
    // an empty list. The value is recomputed only when item or catalog change, not on every
    // recomposition.
    val fits = remember(item, catalog) {
        val link = catalog?.let { MovieLinker.resolve(item, it) } as? MovieLinker.Link.Choose
        link?.films.orEmpty()
    }
    // Three texts: one while the catalog is loading, one when several candidates fit, and one when
    // none was found. The action title is null without a catalog, and the picker below also needs
    // the catalog before it can open.
    Notice(
        text = when {
            catalog == null -> "Каталог ещё загружается — без него нет обложки и описания."
            fits.isNotEmpty() -> "Подходит несколько фильмов — выберите свой, и появятся обложка и описание."
            else -> "Без связи с каталогом нет обложки и описания. Найдите его — по названию или году."
        },
        icon = Icons.Outlined.LinkOff,
        title = if (catalog != null) "Найти в каталоге" else null,
        tone = NoticeTone.Warning,
        label = "Нет в каталоге",
        onAction = { open = true },
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
    )
    // Окно выбора фильма из каталога.
    if (open && catalog != null) {
        // A pick saves the link on the newest stored item and closes the sheet through openState
        // in linkFoundMovie.
        CatalogPickSheet(
            client = client,
            catalog = catalog,
            item = item,
            fits = fits,
            onDismiss = { open = false },
            onPick = { film -> linkFoundMovie(client, item, openState, film) },
        )
    }
}

@Composable
private fun CatalogPickSheet(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, fits: List<FoundMovie>, onDismiss: () -> Unit, onPick: (FoundMovie) -> Unit) {
    // With no candidates the search starts from the item's own title. With candidates it starts
    // empty, so the candidates show first.
    val query = remember { mutableStateOf(if (fits.isEmpty()) item.title else "") }
    // The initial list matches what the effect below computes for the starting query, so the first
    // frame shows the candidates rather than an empty list.
    val shown = remember { mutableStateOf<List<FoundMovie>>(if (MovieSearch.words(query.value).isEmpty()) fits else emptyList()) }
    // An empty query shows the fits; otherwise the catalog is searched after a short pause in typing.
    LaunchedEffect(query.value, fits) {
        // A query for which MovieSearch.words returns nothing shows the candidates and skips the
        // catalog search.
        if (MovieSearch.words(query.value).isEmpty()) { shown.value = fits; return@LaunchedEffect }
        // Each keystroke changes query.value, which restarts this effect and cancels the pending
        // delay. Only a query left unchanged for 150 ms is searched.
        delay(150)
        // The search runs on Dispatchers.Default, off the main thread. searchCatalog gets the
        // query state object rather than its current value.
        shown.value = withContext(Dispatchers.Default) { searchCatalog(catalog, query) }
    }
    AdaptiveSheet(onDismissRequest = onDismiss) {
        CatalogPickSheetContent(item, query, shown, onPick, client)
    }
}

/** Sheet for editing a movie's note; it starts from the current note or an empty text. */
@Composable
private fun NoteSheet(note: String?, onDismiss: () -> Unit, onSave: (String?) -> Unit) {
    // Unkeyed remember keeps the typed text while the sheet stays open; a different note passed in
    // later does not reset it.
    val text = remember { mutableStateOf(note ?: "") }
    AdaptiveSheet(onDismissRequest = onDismiss) {
        noteSheetContent(onSave, onDismiss, text, this)
    }
}

/** The film's description; hidden when there is no extract and nothing is being read. */
@Composable
private fun About(film: FoundMovie, facts: FilmFacts) {
    val wiki = facts.facts
    val extract = wiki?.extract
    if (extract == null && !facts.reading) return
    Group("О фильме") {
        // Here extract is null only while facts are still being read, which aboutExtractContent
        // turns into the loading skeleton.
        aboutExtractContent(extract, this)
    }
}

/** Director, cast and studio rows; hidden when the film has none of them. */
@Composable
private fun People(film: FoundMovie) {
    // listOfNotNull drops each missing field, so a film with only a director gives one row. Each
    // row carries its label, value, and icon paired with hue.
    val rows = listOfNotNull(
        film.director?.let { Triple("Режиссёр", it, Icons.Outlined.Videocam to Hue.Orange) },
        film.cast?.let { Triple("В ролях", it, Icons.Outlined.Groups to Hue.Blue) },
        film.studio?.let { Triple("Студия", it, Icons.Outlined.Apartment to Hue.Grey) },
    )
    if (rows.isEmpty()) return
    Group {
        peopleContent(rows, this)
    }
}

// Short values sit at the end of the row, longer ones go under the title.
@Composable
private fun FactRow(
    title: String, value: String, icon: ImageVector, hue: Hue, onClick: (() -> Unit)? = null,
) =
    if (value.length <= 28) ItemRow(title, icon = icon, trail = { FactRowValue(value) },
        tint = hue, onClick = onClick)
    else ItemRow(title, value, icon = icon, tint = hue, onClick = onClick)

@Composable
private fun Scores(film: FoundMovie, facts: FilmFacts) {
    val uri = LocalUriHandler.current
    val kp = facts.kinopoisk
    // The group is skipped only when there is neither a Kinopoisk rating nor any critic entry.
    val all = kp == null && film.critics.isEmpty()
    if (all) {
        return
    }
    val rating = "Оценки критиков — из Викиданных, на указанный день."
    // The Wikidata footnote is added only when critic rows exist; a group with only the Kinopoisk
    // rating has no footnote.
    Group("Оценки", if (film.critics.isNotEmpty()) rating else null) {
        Critics(kp, uri, film)
    }
}

// Applies the change to the latest stored copy of the item, falling back to the given one.
private fun movieCardPageKeep(item: MovieItem?, client: HappierClient, change: (MovieItem) -> MovieItem) {
    if (item == null) {
        return
    }
    // Looking the item up by id picks up changes saved since this snapshot was taken. When the
    // store has no entry, the snapshot itself is changed.
    val current = client.movies.items.value[item.id]?.item ?: item
    // change must return the whole new item, for example it.copy(rating = was); saveSoon receives
    // exactly that result.
    client.movies.saveSoon(change(current))
}

/**
 * Besides clearing day, rating and status, this sets unmarked = true, which also hides the Reset
 * entry in the film menu.
 */
private fun clearMarks(it: MovieItem): MovieItem = it.copy(watched = null, rating = null, status = null, unmarked = true)

/**
 * The marks from before are laid onto the newest stored item, so a note written after the reset
 * survives the undo.
 */
private fun undoClearMarks(before: MovieItem, item: MovieItem, client: HappierClient) = movieCardPageKeep(item, client, {
    restoreMarks(before, it)
})

/**
 * Copies watched, status, unmarked and rating from before; every other field comes from it.
 */
private fun restoreMarks(before: MovieItem, it: MovieItem): MovieItem = it.copy(watched = before.watched, status = before.status, unmarked = before.unmarked, rating = before.rating)

private fun clearRating(it: MovieItem): MovieItem = it.copy(rating = null)

private fun restoreRating(was: Int, it: MovieItem): MovieItem = it.copy(rating = was)

/**
 * MarkCard passes the picked mark here, so that value is stored as the item's rating through keep
 * and restoreRating.
 */
private fun keepWas(was: Int, item: MovieItem, client: HappierClient) =
    keep(item, client) { restoreRating(was, it) }


/** Per-card answer stack, shown only in the wide layout. */
@Composable
private fun cardAnswers(wide: Boolean, item: MovieItem?, onStatus: (MovieStatus) -> Unit) {
    // In the narrow layout the answers are placed at the top of the body column instead, by
    // movieCardPageContent.
    if (wide) Answers(item, onStatus, Modifier.padding(top = 12.dp))
}

// Scrolling body of the movie card: the header block, the action area in a row
// or a single column depending on width, and the source notes.
@Composable
private fun BoxWithConstraintsScope.movieCardPageContent(
    scroll: ScrollState, bars: BarInsets, film: FoundMovie, facts: FilmFacts,
    item: MovieItem?,
    onStatus: (MovieStatus) -> Unit,
    client: HappierClient,
    catalog: LoadedCatalog?,
    onRemoved: () -> Unit,
) {
    // twoColumns decides from the available width. The content is then capped at 1080 dp in the
    // wide layout or 760 dp in the narrow one, and centred.
    val wide = twoColumns(maxWidth)
    val maxW = if (wide) 1080.dp else 760.dp
    // The header scrolls with the body through the shared scroll state, which the scrollbar in
    // MovieCardPage also reads.
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        // Header: gradient behind the identity block.
        Box(
            Modifier.fillMaxWidth().background(
                brush = Brush.verticalGradient(
                    listOf(lerp(MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.primary, 0.22f),
                        MaterialTheme.colorScheme.background)))
        ) {
            // statusBarsPadding plus 60 dp keeps the identity block below the PageBar that
            // MovieCardPage draws over this content.
            Column(
                Modifier.align(Alignment.TopCenter).statusBarsPadding()
                    .padding(top = 60.dp)
                    .widthIn(max = maxW).fillMaxWidth().padding(horizontal = 16.dp),
            ) { Identity(film, facts, wide) { cardAnswers(wide, item, onStatus) } }
        }

        // Bottom padding of 96 dp plus bars.bottom, followed by navigation-bar padding, lets the
        // last rows scroll clear of the bottom bars.
        Column(
            Modifier.align(Alignment.CenterHorizontally).widthIn(max = maxW).fillMaxWidth()
                .padding(horizontal = 16.dp).padding(bottom = 96.dp + bars.bottom).navigationBarsPadding(),
        ) {
            // Wide layout. The left column holds the mark, description, catalog link and possible
            // duplicates; the right column holds the day and note, people, scores and links. Each
            // item-dependent section checks item on its own.
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        if (item != null) MarkCard(item) { keepWas(it, item, client) }
                        About(film, facts)
                        if (item != null) CatalogLink(client, catalog, item, film)
                        if (item != null) Alike(client, catalog, item, onRemoved)
                    }
                    Column(Modifier.weight(1f)) {
                        if (item != null) Mine(item, keep(item, client))
                        People(film)
                        Scores(film, facts)
                        Links(film, facts)
                    }
                }
            } else {
                // Narrow layout: answers first, then every item section under a single null check,
                // then the film's own facts.
                Answers(item, onStatus, Modifier.padding(top = 4.dp))
                if (item != null) {
                    MarkCard(item) { keepWas(it, item, client) }
                    Mine(item, keep(item, client))
                    CatalogLink(client, catalog, item, film)
                    Alike(client, catalog, item, onRemoved)
                }
                About(film, facts)
                People(film)
                Scores(film, facts)
                Links(film, facts)
            }

            // Attribution: CC0 facts + Wikipedia text licence.
            val which = listOfNotNull(
                "Каталог — Викиданные (CC0)".takeIf { film.wikidata != null },
                "Описание и картинка — Википедия (CC BY-SA)".takeIf { facts.facts != null },
            )
            // Each credit is listed only when its source is present. With both, they are joined by
            // ". " and end with a full stop, e.g. "A. B.".
            if (which.isNotEmpty()) {
                AppText(which.joinToString(". ") + ".",
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center)
            }
        }
    }
}

// No-op handler for text callbacks.
private fun ignoreText(it: String) {
}

// Page bar actions: the share pill and, when a saved item exists, the film menu.
@Composable
private fun RowScope.PageBarActions(
    item: MovieItem?,
    onEdit: (MovieItem) -> Unit,
    reset: () -> Unit,
    unrate: () -> Unit,
    sharing: MutableState<Boolean>
) {
    // Sharing only sets the flag; MovieCardPage shows FilmShareSheet while it stays true.
    SharePill(onClick = { sharing.value = true })
    // Without a saved item there is nothing to edit, reset or unrate, so the menu is left out.
    if (item != null) {
        FilmMenu(
            item,
            { onEdit(item) },
            reset,
            unrate
        )
    }
}

// Film menu entries; each closes the menu before running its action.
@Composable
private fun ColumnScope.FilmMenuItems(
    onEdit: () -> Unit,
    item: MovieItem,
    onReset: () -> Unit,
    onUnrate: () -> Unit,
    open: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Edit") },
        onClick = {
            open.value = false
            onEdit()
        },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
    )
    // Reset is hidden once the item is unmarked, the state that clearMarks leaves behind.
    if (!item.unmarked) {
        DropdownMenuItem(
            text = { Text("Reset") },
            onClick = {
                open.value = false
                onReset()
            },
            leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) }
        )
    }
    // Remove rating is listed only while a rating exists; the unrate action also checks this again
    // before changing anything.
    if (item.rating != null) {
        DropdownMenuItem(
            text = { Text("Remove rating") },
            onClick = {
                open.value = false
                onUnrate()
            },
            leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) }
        )
    }
}

// Kinopoisk rating badge followed by at most three genre badges.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.IdentityBadges(
    facts: FilmFacts,
    genres: List<String>
) {
    // The Kinopoisk badge, when present, is the strong amber one and always comes first.
    facts.kinopoisk?.let {
        Badge(
            "\u041a\u041f ${it.line}",
            Hue.Amber.color(),
            true
        )
    }
    // Genres past the third are dropped, so a film with five genres shows three badges.
    genres.take(3).forEach {
        Badge(
            it,
            cardColor()
        )
    }
}

// Removes the viewing day.
private fun mineClear(it: MovieItem) = it.copy(watched = null)

/**
 * keep receives the transformation and applies it to the stored item. The day is stored as
 * LocalDate.toString, the ISO text that Mine parses back.
 */
private fun mineDayChosen(keep: (((MovieItem) -> MovieItem)) -> Unit, day: LocalDate) {
    keep { it.copy(watched = day.toString()) }
}

/**
 * note is stored as given, including null; noteSheetContent passes null for blank text, which
 * clears the note.
 */
private fun mineNoteChanged(keep: (((MovieItem) -> MovieItem)) -> Unit, note: String?) {
    keep { it.copy(note = note) }
}

/**
 * Setting merging to a film opens the merge dialog in Alike for that film.
 */
private fun alikeMerge2(m: MovieItem, merging: MutableState<MovieItem?>) {
    merging.value = m
}

@Composable
private fun alikeButton(m: MovieItem, merging: MutableState<MovieItem?>) {
    RowActionButton("Склеить", onClick = { merging.value = m })
}

// The "alike" movie rows, the merge confirmation dialog and the catalog link and pick helpers.
// Used here, declared elsewhere in this file:
//   private fun shelfOf(status: MovieStatus): MovieShelf
//   private fun Alike(client: HappierClient, catalog: LoadedCatalog?, item: MovieItem, onRemoved: () -> Unit)
//   private fun CatalogLink(client: HappierClient, catalog: LoadedCatalog?, item: MovieItem, film: FoundMovie)
//   private fun alikeItems(state: MutableState<List<MovieItem>>): List<MovieItem>
//   private fun setAlikeMerging(state: MutableState<MovieItem?>, item: MovieItem?)
//   internal fun setAlikeFailed(state: MutableState<Boolean>, value: Boolean)
//   private fun setCatalogOpen(state: MutableState<Boolean>, value: Boolean)
//   private fun setCatalogQuery(state: MutableState<String>, query: String)
//   private fun catalogShown(state: MutableState<List<FoundMovie>>): List<FoundMovie>
//   private fun alikeMerge2(m: MovieItem, merging: MutableState<MovieItem?>)
//   private fun alikeButton(m: MovieItem, merging: MutableState<MovieItem?>)
//   suspend fun mergeAlike(keepThis, client, item, other, onRemoved, failed) (MergeAlike.kt)
//   private fun MergeConfirmLabel()
//   private fun MergeCancelLabel()
@Composable
private fun ColumnScope.AlikeRows(alikeState: MutableState<List<MovieItem>>, catalog: LoadedCatalog?, client: HappierClient, mergingState: MutableState<MovieItem?>) {
    // Reads the suggestions computed in Alike; the list is never empty here, because Alike returns
    // before composing this group when it is empty.
    val alike = alikeItems(alikeState)
    alike.forEachIndexed { i, m ->
        if (i > 0) RowDivider()
        val d = MovieDeck.described(m, catalog)
        val title = m.title
        // The subtitle joins the details line, when it is not empty, with either the quoted shelf
        // title or the unmarked text. For example, details plus a shelf give "details · «shelf»".
        val sub = listOfNotNull(line(d).ifEmpty { null }, m.marked?.let { "«${shelfOf(it).title}»" } ?: "без отметки").joinToString(" · ")
        // Tapping the row and tapping its button both open the merge dialog for m; the row's click
        // lambda is remembered per m.
        FilmRow(
            title,
            sub,
            null,
            remember(m) { { alikeMerge2(m, mergingState) } },
            rememberCover(d, client),
        ) { alikeButton(m, mergingState) }
    }
}

/** Закрыть подтверждение, сбросить ошибку и запустить слияние в фоне. */
private fun alikeMergeConfirm(
    scope: CoroutineScope,
    mergingState: MutableState<MovieItem?>,
    failedState: MutableState<Boolean>,
    keepThis: Boolean,
    client: HappierClient,
    item: MovieItem,
    other: MovieItem,
    onRemoved: () -> Unit,
) {
    // Clearing merging closes the dialog before the work starts. Resetting failed removes an
    // earlier error footer.
    setAlikeMerging(mergingState, null)
    setAlikeFailed(failedState, false)
    // The merge runs in the scope remembered by Alike, so it is cancelled if Alike leaves the
    // composition. mergeAlike gets failedState so it can set the error footer.
    scope.launch { mergeAlike(keepThis, client, item, other, onRemoved, failedState) }
}

@Composable
private fun AlikeConfirmButton(scope: CoroutineScope, keepThis: Boolean, client: HappierClient, item: MovieItem, other: MovieItem, onRemoved: () -> Unit, mergingState: MutableState<MovieItem?>, failedState: MutableState<Boolean>) {
    // The click lambda is remembered on the values it uses. The two state objects are not keys,
    // but they come from remember in Alike and stay the same instances.
    TextButton(remember(scope, keepThis, client, item, other, onRemoved) { { alikeMergeConfirm(scope, mergingState, failedState, keepThis, client, item, other, onRemoved) } }) { MergeConfirmLabel() }
}

@Composable
private fun AlikeCancelButton(mergingState: MutableState<MovieItem?>) {
    // Cancelling only clears merging, which closes the dialog without starting a merge.
    TextButton(remember { { setAlikeMerging(mergingState, null) } }) { MergeCancelLabel() }
}

@Composable
private fun AlikeQuestionText(other: MovieItem) {
    // The year suffix is added only when the year is known.
    AppText("Склеить с «${other.title}»${other.year?.let { " ($it)" }.orEmpty()}?")
}

@Composable
private fun AlikeKeptText(kept: MovieItem) {
    AppText("Останется один фильм — «${kept.title}». Заметки обоих сложатся; оценка и дата — его, а если их нет — второго.")
}

@Composable
private fun AlikeRecompose(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, onRemoved: () -> Unit) {
    Alike(client, catalog, item, onRemoved)
}

@Composable
private fun CatalogLinkRecompose(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, film: FoundMovie) {
    CatalogLink(client, catalog, item, film)
}

/** Привязать фильм из каталога к записи и закрыть пикер. */
private fun linkFoundMovie(client: HappierClient, item: MovieItem, openState: MutableState<Boolean>, f: FoundMovie) {
    // Like movieCardPageKeep, this applies the link to the newest stored copy. The save is queued
    // before the picker closes.
    val current = client.movies.items.value[item.id]?.item ?: item
    client.movies.saveSoon(MovieLinker.apply(current, f))
    setCatalogOpen(openState, false)
}

@Composable
private fun CatalogLinkUpdate(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, film: FoundMovie) {
    CatalogLink(client, catalog, item, film)
}

// Обновить строку поиска пикера.
private fun onQueryChanged(queryState: MutableState<String>, query: String) {
    // Writing the query state restarts the debounced search effect in CatalogPickSheet.
    setCatalogQuery(queryState, query)
}

@Composable
private fun ColumnScope.CatalogPickRows(shownState: MutableState<List<FoundMovie>>, onPick: (FoundMovie) -> Unit, client: HappierClient) {
    // Each found film is one row; tapping it passes that film to onPick.
    val shown = catalogShown(shownState)
    shown.forEachIndexed { i, f ->
        if (i > 0) RowDivider()
        FilmRow(
            f.title,
            line(f).takeIf { it.isNotEmpty() },
            null,
            remember(onPick, f) { { onPick(f) } },
            rememberCover(f, client),
        )
    }
}

// Значение строки факта: прижато вправо, не шире 220 dp, не больше двух строк.
@Composable
private fun FactRowValue(value: String) {
    AppText(
        value,
        Modifier
            .padding(start = 12.dp)
            .widthIn(max = 220.dp),
        MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.End,
        maxLines = 2,
        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
    )
}

// Строки рейтингов: Кинопоиск (нажатие открывает фильм) и оценки критиков.
@Composable
private fun Critics(kp: KinopoiskRating?, uriHandler: UriHandler, film: FoundMovie) {
    // Any exception from openUri is swallowed by runCatching. kinopoiskUrl is given the id, title
    // and year, the same call that Links uses.
    if (kp != null) {
        FactRow(
            "Рейтинг Кинопоиска",
            kp.line,
            Icons.Outlined.Star,
            Hue.Amber,
            onClick = {
                runCatching { uriHandler.openUri(kinopoiskUrl(film.kinopoiskId, film.title, film.year)) }
            },
        )
    }
    film.critics.forEach { item ->
        val hue = when {
            item.source.contains("Rotten", ignoreCase = true) -> Hue.Red
            item.source.contains("Metacritic", ignoreCase = true) -> Hue.Green
            else -> Hue.Grey
        }
        // criticScore joins the score and the day with " · ", skipping any blank part.
        FactRow(item.source, criticScore(item), Icons.Outlined.Reviews, hue)
    }
}

/**
 * Ссылки на фильм: Кинопоиск, IMDb (если известен id) и статья в Википедии
 * (если известен её адрес). Ошибка открытия ссылки молча глотается.
 */
@Composable
private fun Links(film: FoundMovie, facts: FilmFacts) {
    val uriHandler = LocalUriHandler.current
    // The opener is remembered per handler, so every link row reuses one lambda.
    val open: (String) -> Unit = remember(uriHandler) { { runCatching { uriHandler.openUri(it) } } }
    // With a Kinopoisk id the row opens that film. Without one, the same kinopoiskUrl call still
    // gets the title and year, and the label says to search.
    NavRow(
        if (film.kinopoiskId != null) {
            "Открыть на Кинопоиске"
        } else {
            "Найти на Кинопоиске"
        },
        icon = Icons.AutoMirrored.Outlined.OpenInNew,
        hue = Hue.Amber,
        onClick = { open(kinopoiskUrl(film.kinopoiskId, film.title, film.year)) },
    )
    // The IMDb row is shown only when the film has an IMDb id.
    film.imdbId?.let { imdbId ->
        NavRow(
            "Открыть на IMDb",
            icon = Icons.AutoMirrored.Outlined.OpenInNew,
            hue = Hue.Amber,
            onClick = { open(imdbUrl(imdbId)) },
        )
    }
    // The Wikipedia row needs both the facts and a page URL.
    facts.facts?.pageUrl?.let { url ->
        NavRow(
            "Статья в Википедии",
            icon = Icons.AutoMirrored.Outlined.MenuBook,
            hue = Hue.Grey,
            onClick = { open(url) },
        )
    }
}

@Composable
fun MovieCardPage(
    client: HappierClient,
    catalog: LoadedCatalog?,
    film: FoundMovie,
    item: MovieItem?,
    onBack: () -> Unit,
    onEdit: (MovieItem) -> Unit,
    onRemoved: () -> Unit,
    onStatus: (MovieStatus) -> Unit,
) {
    // FilmFacts carries the optional wiki facts, the Kinopoisk rating and the reading flag that
    // the sections check.
    val facts = rememberFilmFacts(film, client)
    // Only one undo is held at a time; a later reset or unrate replaces the earlier offer.
    var undo by remember { mutableStateOf<Undo?>(null) }
    val sharingState = remember { mutableStateOf(false) }
    var sharing by sharingState
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // Keyed on item and client, so the lambda captures the current snapshot; that snapshot becomes
    // before for the undo.
    val reset = remember(item, client) {
        {
            if (item != null) {
                // The undo brings back only this snapshot's marks: the watch day, rating and answer.
                val before = item
                keep(item, client) { clearMarks(it) }
                undo = Undo("Отметка снята", "Отменить", { undoClearMarks(before, item, client) }, Icons.Outlined.RestartAlt)
            }
        }
    }
    val unrate = remember(item, client) {
        {
            // was is taken from the captured item. Both item and was must be non-null, so unrate
            // on an unrated film changes nothing.
            val was = item?.rating
            if (item != null && was != null) {
                keep(item, client) { it.copy(rating = null) }
                // The undo writes the old rating onto the newest stored item, so other changes
                // made since are kept.
                undo = Undo("Оценка убрана", "Отменить", { movieCardPageKeep(item, client) { it.copy(rating = was) } }, Icons.AutoMirrored.Outlined.StarHalf)
            }
        }
    }
    val bars = LocalBarInsets.current
    // Page content under an overlaid top bar; the scrollbar and the undo bar stay above the bottom insets.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // BoxWithConstraints gives movieCardPageContent the maxWidth it uses to choose one or two
        // columns.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            movieCardPageContent(scroll, bars, film, facts, item, onStatus, client, catalog, onRemoved)
        }
        // Declared after the content, so the bar is drawn over the scrolling page.
        PageBar(null, onBack, Modifier.statusBarsPadding(), true) { PageBarActions(item, onEdit, reset, unrate, sharingState) }
        // The scrollbar follows the same scroll state as the page and stops above the bottom bar
        // inset.
        VerticalScrollbarFor(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(bottom = bars.bottom))
        // Dismissing the undo bar clears undo, so it hides until the next reset or unrate.
        UndoBar(undo, Modifier.align(Alignment.BottomCenter).padding(bottom = bars.bottom)) { undo = null }
    }
    // The share sheet is composed outside the Box; closing it sets sharing back to false.
    if (sharing) FilmShareSheet(client, film, scope, {}, { sharing = false })
}

@Composable
private fun Identity(film: FoundMovie, facts: FilmFacts, wide: Boolean, below: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        // The poster is 200 by 300 dp in the wide layout and 116 by 172 dp in the narrow one; its
        // shadow and clip share the 16 dp rounded shape.
        Poster(
            facts.facts, film.title,
            Modifier.size(if (wide) 200.dp else 116.dp, if (wide) 300.dp else 172.dp).cardShadow(RoundedCornerShape(16.dp)),
            RoundedCornerShape(16.dp), 40.dp
        )
        Column(
            Modifier.weight(1f).padding(start = if (wide) 24.dp else 16.dp, top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            WholeWordsText(
                film.title,
                if (wide) MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
                else MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                MaterialTheme.colorScheme.onSurface, maxLines = 4, overflow = TextOverflow.Ellipsis
            )
            // The original title is skipped when it equals the title, and the director is added
            // only when wide. For example, a different original title and a year give "Original ·
            // year".
            val sub = listOfNotNull(
                film.original?.let { if (it != film.title) it else null },
                film.year?.toString(),
                film.director?.takeIf { wide }
            ).joinToString(" · ")
            // When there is no original title, no year and, if wide, no director, a fallback text
            // is shown instead of an empty line.
            AppText(sub.ifEmpty { "год не указан" }, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Genres arrive as one comma-separated string. Trimmed blank parts are dropped, so
            // "drama, ,comedy" gives two genres.
            val genres = film.genres?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            // The badge row is left out when there are neither genres nor a Kinopoisk rating.
            if (genres.isNotEmpty() || facts.kinopoisk != null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    IdentityBadges(facts, genres)
                }
            }
            // The below slot carries the wide-layout answers from cardAnswers, placed under the
            // badges.
            below()
        }
    }
}

/**
 * Films of the catalogue that plausibly are this one. The list is computed off the
 * main thread whenever the item or the stored movies change, and the group is hidden
 * entirely when it is empty. Merging opens a confirmation dialog.
 */
@Composable
private fun Alike(
    client: HappierClient,
    catalog: LoadedCatalog?,
    item: MovieItem,
    onRemoved: () -> Unit,
) {
    // Collecting the store as state makes the effect below rerun whenever the stored movies
    // change.
    val storedState = client.movies.items.collectAsState()
    val stored by storedState
    val alikeState = remember { mutableStateOf(emptyList<MovieItem>()) }
    var alike by alikeState
    LaunchedEffect(item, stored) {
        // Runs on Dispatchers.Default; a newer item or store value cancels an unfinished
        // computation before it assigns.
        alike = withContext(Dispatchers.Default) { alikeSuggestions(item, storedState) }
    }
    // The film picked for merging with this one; null while no dialog is open.
    val mergingState = remember { mutableStateOf<MovieItem?>(null) }
    var merging by mergingState
    val failedState = remember { mutableStateOf(false) }
    val failed by failedState
    val merge = rememberCoroutineScope()
    // Returning here also skips the merge dialog while the list is empty.
    if (alike.isEmpty()) return
    Group(
        title = "Похоже, это один фильм",
        footer = if (failed) "Не склеилось: нет связи или фильм только что изменился. Попробуйте ещё раз."
        else "Склеенный фильм сохранит заметки обоих, а оценку, дату и ответ «смотрел» — того, у кого они есть.",
    ) {
        AlikeRows(alikeState, catalog, client, mergingState)
    }
    // The dialog shows while merging holds a film and closes when any path sets it back to null.
    merging?.let { other ->
        // Keep this film only when it alone is linked to Wikidata.
        val keepThis = item.wikidata != null && other.wikidata == null
        // kept is the film the dialog names. For example, if this item is linked and the other is
        // not, keepThis is true and kept is item; in every other case, including both linked or
        // neither linked, the other film is kept.
        val kept = if (keepThis) item else other
        AlertDialog(
            onDismissRequest = { merging = null },
            title = { Text("Объединить с «${other.title}»?") },
            text = {
                Text(
                    "Оценка, дата просмотра и ответ «смотрел» — от того, у кого они есть, " +
                        "а записи сохранятся обе. «${kept.title}» останется.",
                )
            },
            confirmButton = { AlikeConfirmButton(merge, keepThis, client, item, other, onRemoved, mergingState, failedState) },
            dismissButton = { AlikeCancelButton(mergingState) },
        )
    }
}

// Sheet body of CatalogPickSheet: query field plus the list of matching catalog entries.
@Composable
private fun CatalogPickSheetContent(
    item: MovieItem,
    queryState: MutableState<String>,
    shownState: MutableState<List<FoundMovie>>,
    onPick: (FoundMovie) -> Unit,
    client: HappierClient,
) {
    var query by queryState
    val shown by shownState
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppText("Найти в каталоге", style = MaterialTheme.typography.titleLarge)
        AppText(
            "«${item.title}»${item.year?.let { ", $it" } ?: ""}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
        )
        // Typing writes queryState, which restarts the search effect in CatalogPickSheet.
        AppTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { AppText("Название фильма") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        // An empty list means either there are no search words yet or the search found nothing;
        // the hint tells these two cases apart.
        if (shown.isEmpty()) {
            Hint(
                if (MovieSearch.words(query).isEmpty()) "Введите название" else "Ничего не нашлось",
                modifier = Modifier.padding(top = 12.dp),
            )
        } else {
            Group(modifier = Modifier.padding(top = 12.dp)) {
                CatalogPickRows(shownState, onPick, client)
            }
        }
    }
}

// Group body of NoteSheet: a multi-line field bound to the note text.
@Composable
private fun NoteSheetContent(
    textState: MutableState<String>,
) {
    var text by textState
    Box(Modifier.padding(12.dp)) {
        // The field is bound to textState, so the save button reads exactly what was typed.
        AppTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { AppText("Заметка") },
            minLines = 4,
        )
    }
}

/** The description, or a placeholder while it is still being read. */
@Composable
private fun aboutExtractContent(extract: String?, scope: ColumnScope) {
    // extract is null only while facts are being read, since About returns early otherwise; a
    // skeleton stands in until it arrives.
    if (extract != null) {
        TextBlock(extract, MaterialTheme.colorScheme.onSurface)
    } else {
        Box(modifier = Modifier.padding(16.dp)) {
            TextSkeleton("Загружаю описание")
        }
    }
}

/** One fact row per person. */
@Composable
private fun peopleContent(rows: List<Triple<String, String, Pair<ImageVector, Hue>>>, scope: ColumnScope) {
    // Each triple is destructured into label, value and an icon-hue pair for FactRow.
    rows.forEach { (label, value, look) ->
        FactRow(label, value, look.first, look.second)
    }
}

/** The note sheet: its heading, the field and «Сохранить»; a blank note is saved as null. */
@Composable
private fun noteSheetContent(onSave: (String?) -> Unit, onDismiss: () -> Unit, textState: MutableState<String>, scope: ColumnScope) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding(),
    ) {
        // The heading, the field and the save button scroll together, keeping the button reachable
        // when the note is long.
        AppText("Впечатление", style = MaterialTheme.typography.titleLarge)
        NoteSheetContent(textState)
        Button(
            remember(onSave, onDismiss) {
                {
                    // Trimming first means whitespace-only input is saved as null. onDismiss runs
                    // only after onSave returns.
                    onSave(textState.value.trim().ifEmpty { null })
                    onDismiss()
                }
            },
            Modifier.fillMaxWidth().padding(top = 16.dp).heightIn(min = 48.dp),
        ) {
            AppText("Сохранить")
        }
    }
}

/** A critic's score with the day it was taken. */
private fun criticScore(c: Critic): String = listOf(c.score, c.day).filter { it.isNotBlank() }.joinToString(" · ")

private fun alikeItems(state: MutableState<List<MovieItem>>): List<MovieItem> = state.value

/**
 * A film opens the merge dialog for that film; null closes it.
 */
private fun setAlikeMerging(state: MutableState<MovieItem?>, item: MovieItem?) {
    state.value = item
}

internal fun setAlikeFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCatalogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCatalogQuery(state: MutableState<String>, query: String) {
    state.value = query
}

private fun catalogShown(state: MutableState<List<FoundMovie>>): List<FoundMovie> = state.value

@Composable
private fun MergeConfirmLabel() {
    Text("Объединить")
}

@Composable
private fun MergeCancelLabel() {
    Text("Отмена")
}
