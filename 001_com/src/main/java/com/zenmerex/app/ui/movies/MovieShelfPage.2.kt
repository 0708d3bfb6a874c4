package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import java.time.LocalDate

/** Noms de tri donnés au chercheur en langage simple. */
private fun MovieSort.label(): String = when (this) {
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
    val date = by == MovieSort.DateAsc || by == MovieSort.DateDesc
    // mutableMapOf keeps insertion order, so groups come out in the order their first film
    // appears; rows must already be sorted.
    val groups = mutableMapOf<String, MutableList<MovieItem>>()
    for (row in rows) {
        // Elvis binds looser than the safe calls, so a date sort keys by the first four characters
        // of airWindow and falls back to the entered-at label only when airWindow is null.
        val key = if (date) row.airWindow?.toString()?.take(4) ?: enteredAt(row)?.toAddedLabel()
        else enteredAt(row)?.toAddedLabel()
        // Un film sans date atterrit toujours au même endroit du rayon.
        groups.getOrPut(key ?: "Sans date de diffusion") { mutableListOf() }.add(row)
    }
    // The cast widens each element so the result types as List<MovieShelfEntry>.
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
    groupEntries(rows, by, enteredAt)
} else {
    rows.map { MovieShelfEntry.Poster(it.url, it) }
}

/**
 * Bande de pellicule déroulable d'affiches : inséré dans la page avec le reste, elle ne
 * défile pas en interne et grandit dans la page elle-même, façon pellicule déroulée.
 */
private fun LazyListScope.posterRows(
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

/**
 * Groupes de l'étagère : pour un rayon de films vus, par note ou par ancienneté du
 * visionnage ; sinon un seul groupe sans titre.
 */
private fun groupsOf(
    films: List<MovieItem>,
    shelf: MovieShelf,
    sort: MovieSort,
): List<Pair<String?, List<MovieItem>>> {
    // Callers always get at least one group, even for an empty list.
    if (!shelf.seen || films.isEmpty()) return listOf(null to films)
    // The current year is read on every call, so buckets shift at the new year.
    val now = LocalDate.now().year
    // The first matching branch wins. With now = 2024, 2020–2022 fall in the third branch,
    // 2015–2019 in the fourth, and anything earlier in the last.
    fun Int.tranche(): String = when {
        this == now -> "Cette année"
        this == now - 1 -> "L'an dernier"
        this >= now - 4 -> "Les ${now - 5}-${now - 1}"
        this >= now - 9 -> "Les ${now - 10}-${now - 6}"
        else -> "Avant ${now - 9}"
    }
    val by: (MovieItem) -> String = if (sort == MovieSort.Rating) { m -> m.rating?.let { "Note $it / 5" } ?: "Jamais notés" }
    else { m -> m.watchedAt?.toLocalDate()?.year?.tranche() ?: "Déjà vus" }
    // groupBy keeps first-occurrence order, so the group order follows the incoming sort.
    return films.groupBy(by).map { it.key to it.value }
}

/** Feuille de choix du tri. */
@Composable
private fun SortSheet(sort: MovieSort, onDismiss: () -> Unit, onSort: (MovieSort) -> Unit) {
    AdaptiveSheet(onDismiss = onDismiss) {
        Text(text = "Trier par", style = MaterialTheme.typography.titleMedium)
        for (choice in MovieSort.entries) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = sort == choice, onClick = { onSort(choice) })
                Text(choice.label())
            }
        }
    }
}
