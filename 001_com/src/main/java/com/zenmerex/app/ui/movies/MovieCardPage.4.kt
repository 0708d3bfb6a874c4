package com.zenmerex.app.ui.movies

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
private fun CatalogPickSheet(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, fits: List<FoundMovie>, onDismiss: () -> Unit, onPick: (FoundMovie) -> Unit) {
    // With no fits, the query starts as the item's title, so the sheet opens already searching for
    // it.
    val query = remember { mutableStateOf(if (fits.isEmpty()) item.title else "") }
    // Starts with the same list the effect would pick, so the first frame shows the fits rather
    // than an empty list.
    val shown = remember { mutableStateOf<List<FoundMovie>>(if (MovieSearch.words(query.value).isEmpty()) fits else emptyList()) }
    // An empty query shows the fits; otherwise the catalog is searched after a short pause in typing.
    LaunchedEffect(query.value, fits) {
        if (MovieSearch.words(query.value).isEmpty()) { shown.value = fits; return@LaunchedEffect }
        // Each change to the query restarts this effect and cancels the pending delay, so only a
        // query left unchanged for 150 ms is searched.
        delay(150)
        // Searching runs off the main thread because the whole catalog is scanned.
        shown.value = withContext(Dispatchers.Default) { MovieSearch.search(query.value, catalog.movies) }
    }
    AdaptiveSheet(onDismiss = onDismiss) {
        catalogPickSheetContent(item, query, shown, onPick, client, this)
    }
}

/** Sheet for editing a movie's note; it starts from the current note or an empty text. */
@Composable
private fun NoteSheet(note: String?, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    val text = remember { mutableStateOf(note ?: "") }
    AdaptiveSheet(onDismiss = onDismiss) {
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
        aboutExtractContent(extract, this)
    }
}

/** Director, cast and studio rows; hidden when the film has none of them. */
@Composable
private fun People(film: FoundMovie) {
    // Absent fields are dropped; the remaining rows keep the order director, cast, studio.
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
