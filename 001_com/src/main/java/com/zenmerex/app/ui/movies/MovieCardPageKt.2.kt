package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.WholeWordsText
import com.zenmerex.app.ui.cardShadow

@Composable
private fun Identity(film: FoundMovie, facts: FilmFacts, wide: Boolean, below: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        // Both poster sizes are roughly 2:3 (200×300 wide, 116×172 narrow).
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
            // Original title is shown only when it differs from the title, and the director only
            // in the wide layout, so with year 1999 the result is "Original · 1999 · Director" or
            // "Original · 1999".
            val sub = listOfNotNull(
                film.original?.let { if (it != film.title) it else null },
                film.year?.toString(),
                film.director?.takeIf { wide }
            ).joinToString(" · ")
            // All parts null gives an empty subtitle, which falls back to the placeholder.
            AppText(sub.ifEmpty { "год не указан" }, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Genres are comma-separated, and blank entries are dropped, so "драма, ,комедия"
            // becomes two chips; null gives no genres.
            val genres = film.genres?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            // Skips the row when it would be empty, so it adds no extra 6.dp gap.
            if (genres.isNotEmpty() || facts.kinopoisk != null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    genreChips(facts, genres)
                }
            }
            below()
        }
    }
}
