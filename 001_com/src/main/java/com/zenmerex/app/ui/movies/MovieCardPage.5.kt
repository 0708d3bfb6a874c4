package com.zenmerex.app.ui.movies

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow

// Short values sit at the end of the row, longer ones go under the title.
@Composable
private fun FactRow(
    title: String, value: String, icon: ImageVector, hue: Hue, onClick: (() -> Unit)? = null,
) =
    if (value.length <= 28) ItemRow(title, icon = icon, trail = { Text(value, color = ink) },
        tint = hue, onClick = onClick)
    else ItemRow(title, value, icon = icon, tint = hue, onClick = onClick)

@Composable
private fun Scores(film: FoundMovie, facts: FilmFacts) {
    val uri = LocalUriHandler.current
    val kp = facts.kinopoisk
    // The whole section is hidden when there is neither a Kinopoisk rating nor any critic score.
    val all = kp == null && film.critics.isEmpty()
    if (all) {
        return
    }
    val rating = "Оценки критиков — из Викиданных, на указанный день."
    // The source note only appears when critic scores are listed.
    Group("Оценки", if (film.critics.isNotEmpty()) rating else null) {
        if (kp != null) ItemRow(
            "Кинопоиск",
            "рейтинг ${kp.rating} · ${kp.votes} отзывов",
            Icons.Filled.Star,
            trail = {},
            tint = Hue.Amber,
        ) {}
        // A critic row is clickable only when its url is not blank; an empty critic name gives an
        // empty title.
        for (s in film.critics) ItemRow(
            s.critic.take(1).uppercase(),
            s.critic,
            trail = { Text(s.score, color = ink, style = Type.body) },
            tint = Hue.Terra,
            onClick = { uri.openUri(s.url) }.takeIf { s.url.isNotBlank() },
        )
    }
}

@Composable
private fun Links(film: FoundMovie, facts: FilmFacts) {
    val uri = LocalUriHandler.current
    val open = remember(uri) { { u: String -> uri.openUri(u) } }
    Group {
        // A blank trailer url adds no row.
        facts.trailer.takeIf(String::isNotBlank)?.let { url ->
            ItemRow(
                "Трейлер", value = null, trail = {}, tint = Hue.Sage,
                icon = Icons.Filled.PlayArrow, onClick = { open(url) },
            )
        }
        catalogLinks(film).forEach { url ->
            ItemRow("Где посмотреть", value = null, tint = Hue.Azure,
                trail = {}, icon = Icons.Filled.Link) { open(url) }
        }
    }
}

// Applies the change to the latest stored copy of the item, falling back to the given one.
private fun movieCardPageKeep(item: MovieItem?, client: HappierClient, change: (MovieItem) -> MovieItem) {
    // With no item there is nothing to save.
    if (item == null) {
        return
    }
    // Re-reading the stored copy keeps edits saved since this card was opened; the passed item is
    // used only when the store has no entry for its id.
    val current = client.movies.items.value[item.id]?.item ?: item
    client.movies.saveSoon(change(current))
}

/**
 * Setting unmarked to true sets this apart from an item that simply never had marks.
 */
private fun clearMarks(it: MovieItem): MovieItem = it.copy(watched = null, rating = null, status = null, unmarked = true)

private fun undoClearMarks(before: MovieItem, item: MovieItem, client: HappierClient) = movieCardPageKeep(item, client, {
    restoreMarks(before, it)
})

/**
 * Restores all four mark fields, unmarked included, onto the latest copy, so other fields edited
 * in the meantime survive the undo.
 */
private fun restoreMarks(before: MovieItem, it: MovieItem): MovieItem = it.copy(watched = before.watched, status = before.status, unmarked = before.unmarked, rating = before.rating)

private fun clearRating(it: MovieItem): MovieItem = it.copy(rating = null)

private fun restoreRating(was: Int, it: MovieItem): MovieItem = it.copy(rating = was)
