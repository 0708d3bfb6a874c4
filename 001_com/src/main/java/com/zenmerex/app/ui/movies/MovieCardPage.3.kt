package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieLinker
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone

/**
 * Предупреждение для записи, к которой не привязан фильм из каталога (нет wikidata ни у записи,
 * ни у найденного фильма), с действием «найти в каталоге».
 */
@Composable
private fun CatalogLink(client: HappierClient, catalog: LoadedCatalog?, item: MovieItem, film: FoundMovie) {
    // Either side carrying a wikidata id counts as linked, so no warning is shown.
    if (item.wikidata != null || film.wikidata != null) return
    var open by remember { mutableStateOf(false) }
    // Keyed on item and catalog, so the match reruns once the catalog finishes loading instead of
    // on every recomposition.
    val fits = remember(item, catalog) {
        // Only a Choose result supplies suggestions; any other outcome, or a missing catalog,
        // leaves the list empty and falls through to the search message.
        val link = catalog?.let { MovieLinker.resolve(item, it) } as? MovieLinker.Link.Choose
        link?.films.orEmpty()
    }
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
        CatalogPickSheet(
            client = client,
            catalog = catalog,
            initial = item,
            suggested = fits,
            onClose = { open = false },
            onPick = { film -> open = false; client.linkFilm(item, film) },
        )
    }
}
