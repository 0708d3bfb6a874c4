package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.ui.AppText

// Body of a movie deck card: poster with the rating badge and share pill,
// then the rewatch note, title and info line.

@Composable
private fun DeckCardContent(
    f: FilmFacts,
    m: FoundMovie,
    onOpen: (() -> Unit)?,
    onShare: (() -> Unit)?,
    again: MovieItem?,
) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the poster whatever height is left once the text column below takes its
        // natural size.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The poster is the first child, so the badge and pill drawn after it sit on top.
            Poster(
                f.facts,
                m.title,
                Modifier.fillMaxSize(),
                RectangleShape,
                64.dp,
            )
            // The rating badge appears only when a Kinopoisk rating exists.
            f.kinopoisk?.let { r ->
                AppText(
                    "Кинопоиск ${r.line}",
                    Modifier.align(Alignment.TopStart)
                        .padding(12.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The share pill needs both callbacks, so a card without onOpen shows no pill even
            // when onShare is set.
            if (onOpen != null && onShare != null) {
                SharePill(Modifier.align(Alignment.TopEnd).padding(10.dp), onShare)
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(start = 18.dp, top = 12.dp, end = 12.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            if (again != null) {
                // dayWords may return null; the note then falls back to the bare phrase without a
                // time.
                val whenSeen = dayWords(again.watched)?.let { "Вы смотрели $it" } ?: "Вы смотрели"
                AppText(listOfNotNull(whenSeen, "пересмотреть?").joinToString(" · "), color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            AppText(m.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // An empty info line is skipped so no blank row adds another 3.dp gap.
            line(m).takeIf { it.isNotEmpty() }?.let {
                AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
