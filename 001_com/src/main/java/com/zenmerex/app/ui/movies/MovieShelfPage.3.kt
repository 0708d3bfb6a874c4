package com.zenmerex.app.ui.movies

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.ui.EmptyState

/**
 * Empty-state message for a shelf, with an action that opens the deck or the
 * search where the shelf offers one.
 */
@Composable
private fun ShelfEmpty(
    shelf: MovieShelf,
    onFind: (MovieShelf) -> Unit,
    onPick: (MovieDeck.Mode) -> Unit,
) {
    // One status icon is computed once and shared by every branch.
    val icon = statusIcon(shelf.status)
    when (shelf) {
        MovieShelf.Want -> EmptyState(
            icon,
            "Здесь будет то, что хочется посмотреть",
            "Листайте подбор: карточка вправо — в этот список. Или найдите фильм по названию.",
            actionLabel = "Открыть подбор",
            onAction = { onPick(MovieDeck.Mode.New) },
        )

        // Watched is the only shelf whose action goes to search; it passes its own shelf to
        // onFind.
        MovieShelf.Watched -> EmptyState(
            icon,
            "Здесь будут просмотренные фильмы",
            "Найдите фильм по названию, отметьте в подборе или скажите ассистенту: «запиши в фильмы „Достать ножи“, оценка 8».",
            actionLabel = "Добавить в просмотренные",
            onAction = { onFind(MovieShelf.Watched) },
        )

        // Rewatch and Unsure, like Want, open the deck in New mode rather than search.
        MovieShelf.Rewatch -> EmptyState(
            icon,
            "Здесь пока пусто",
            "Сюда попадают фильмы с ответом «Ещё раз» — те, что хочется пересмотреть. Ответить так можно в подборе или на карточке фильма.",
            actionLabel = "Открыть подбор",
            onAction = { onPick(MovieDeck.Mode.New) },
        )

        MovieShelf.Unsure -> EmptyState(
            icon,
            "Разбирать нечего",
            "Фильмы, про которые вы не помните, смотрели или нет, появятся здесь. Всё разобрано — новые фильмы ждут в подборе.",
            actionLabel = "Открыть подбор",
            onAction = { onPick(MovieDeck.Mode.New) },
        )

        // Skip passes no action label or handler, so this empty state shows a message with no
        // button.
        MovieShelf.Skip -> EmptyState(
            icon,
            "Здесь пока пусто",
            "Сюда попадают фильмы, которые вы не раз отложили в «Подборе» с ответом «Не смотрел».",
        )
    }
}

/**
 * Add icon for a shelf; its description names the shelf the title is added to.
 */
@Composable
private fun AddShelfIcon(current: MovieShelf) {
    // The description embeds the shelf's short name, so screen readers announce which shelf the
    // title is added to.
    Icon(Icons.Outlined.Add, contentDescription = "Добавить фильм в «" + current.short + "»")
}
