package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.KinopoiskRating
import com.zenmerex.app.core.movies.imdbUrl
import com.zenmerex.app.core.movies.kinopoiskUrl
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow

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
    // Without a rating there is no rating row, but Links still offers Kinopoisk.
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
            // Case-insensitive substring match. Rotten is tested first, so a source naming both
            // gets red. Unknown sources fall back to grey.
            item.source.contains("Rotten", ignoreCase = true) -> Hue.Red
            item.source.contains("Metacritic", ignoreCase = true) -> Hue.Green
            else -> Hue.Grey
        }
        // Critic rows have no onClick.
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
    // Remembered per uriHandler so the same lambda is reused across recompositions. Any exception
    // from openUri is dropped, so a link that cannot be opened does nothing instead of crashing.
    val open: (String) -> Unit = remember(uriHandler) { { runCatching { uriHandler.openUri(it) } } }
    // This row is always shown. With a null kinopoiskId only the label changes to search wording;
    // the same kinopoiskUrl call gets title and year.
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
    film.imdbId?.let { imdbId ->
        NavRow(
            "Открыть на IMDb",
            icon = Icons.AutoMirrored.Outlined.OpenInNew,
            hue = Hue.Amber,
            onClick = { open(imdbUrl(imdbId)) },
        )
    }
    // Shown only when both facts and pageUrl are non-null.
    facts.facts?.pageUrl?.let { url ->
        NavRow(
            "Статья в Википедии",
            icon = Icons.AutoMirrored.Outlined.MenuBook,
            hue = Hue.Grey,
            onClick = { open(url) },
        )
    }
}
