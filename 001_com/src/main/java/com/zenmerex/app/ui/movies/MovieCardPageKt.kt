package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StarHalf
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.LocalBarInsets
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.Undo
import com.zenmerex.app.ui.UndoBar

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
    val facts = rememberFilmFacts(film, client)
    // Holds one pending undo; a newer action replaces it, and dismissing the bar clears it.
    var undo by remember { mutableStateOf<Undo?>(null) }
    var sharing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // Keyed on item and client so the action always works on the current item rather than a stale
    // one.
    val reset = remember(item, client) {
        {
            if (item != null) {
                // The undo brings back this whole snapshot, including the previous watchedAt, not
                // just the watched flag.
                val before = item
                keep(item, client) { it.copy(watched = false, watchedAt = null) }
                undo = Undo("Отметка снята", "Отменить", { keep(item, client) { before } }, Icons.Outlined.RestartAlt)
            }
        }
    }
    val unrate = remember(item, client) {
        {
            // Read before clearing so the undo has a value to restore; with no rating there is
            // nothing to remove and no undo is shown.
            val was = item?.rating
            if (item != null && was != null) {
                keep(item, client) { it.copy(rating = null) }
                // The undo reapplies only the old rating and keeps any other fields as they are at
                // that moment.
                undo = Undo("Оценка убрана", "Отменить", { keep(item, client) { it.copy(rating = was) } }, Icons.AutoMirrored.Outlined.StarHalf)
            }
        }
    }
    val bars = LocalBarInsets.current
    // Page content under an overlaid top bar; the scrollbar and the undo bar stay above the bottom insets.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            pageContent(scroll, bars, film, facts, item, onStatus, client, catalog, onRemoved)
        }
        PageBar(null, onBack, Modifier.statusBarsPadding(), true) { pageActions(item, onEdit, reset, unrate) { sharing = true } }
        VerticalScrollbarFor(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(bottom = bars.bottom))
        UndoBar(undo, Modifier.align(Alignment.BottomCenter).padding(bottom = bars.bottom)) { undo = null }
    }
    // Closing the sheet resets the flag so it can be opened again.
    if (sharing) FilmShareSheet(client, film, scope, {}, { sharing = false })
}
