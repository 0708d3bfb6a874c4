package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Hint

@Composable private fun shelfEmptyItem(
    shelf: MovieShelf, onFind: (MovieShelf) -> Unit, onPick: (MovieDeck.Mode) -> Unit,
    item: LazyItemScope,
) {
    Box(readable(Modifier).padding(16.dp)) {
        ShelfEmpty(shelf, onFind, onPick)
    }
}

@Composable private fun shelfNotFoundItem(
    shelf: MovieShelf, onFind: (MovieShelf) -> Unit, q: MutableState<String>,
    item: LazyItemScope,
) {
    Box(readable(Modifier).padding(16.dp)) {
        // The query is trimmed only for display. The action hands this shelf to the catalog
        // search, because films are marked from the catalog.
        EmptyState(
            icon = Icons.Outlined.Search,
            title = "Не нашли «${q.value.trim()}»",
            body = "В «${shelf.short}» такого фильма нет. Поищите в каталоге — его можно " +
                "отметить оттуда.",
            actionLabel = "Найти в каталоге",
            onAction = { onFind(shelf) },
        )
    }
}

@Composable @Suppress("UNUSED_PARAMETER") private fun groupTitleItem(
    title: String, films: List<MovieItem>, item: LazyItemScope,
) {
    // The title is capped at 980dp wide and fills up to that. The count is the number of films in
    // this group.
    GroupTitle(title, films.size, Modifier.widthIn(max = 980.dp).fillMaxWidth())
}

// Lazy-list key for a film within the group of the given title.
private fun itemKey(title: String, i: Int, m: MovieItem): Any = "r-$title-${m.id}"

@Composable private fun shelfCountHintItem(
    shown: List<MovieItem>, mine: List<MovieItem>, q: MutableState<String>,
    item: LazyItemScope,
) {
    // With a query, show how many of the shelf's films matched it.
    val count = if (q.value.isBlank()) films(shown.size) else "${shown.size} из ${mine.size}"
    // With 3 matches out of 12 films, the hint reads «3 из 12». A blank or whitespace-only query
    // shows the plain total instead.
    Hint(count, readable(Modifier).padding(horizontal = 22.dp, vertical = 10.dp))
}
