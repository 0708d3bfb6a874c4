package com.zenmerex.app.ui.movies

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupSeparator
import com.zenmerex.app.ui.Hint

// Sheet body of CatalogPickSheet: query field plus the list of matching catalog entries.
@Composable
private fun CatalogPickSheetContent(
    item: MovieItem,
    queryState: MutableState<String>,
    shownState: MutableState<List<FoundMovie>>,
    onPick: (FoundMovie) -> Unit,
    client: HappierClient,
) {
    // Both states belong to the caller. Typing writes back into queryState, but shownState is only
    // read here, so results change only when its owner updates it.
    var query by queryState
    val shown by shownState
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppText("Найти в каталоге", style = MaterialTheme.typography.titleLarge)
        // The year is added only when present, e.g. «Title», 1999.
        AppText(
            "«${item.title}»${item.year?.let { ", $it" } ?: ""}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
        )
        AppTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { AppText("Название фильма") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        // When the query has no search words, this asks for a title instead of reporting no
        // matches.
        if (shown.isEmpty()) {
            Hint(
                if (MovieSearch.words(query).isEmpty()) "Введите название" else "Ничего не нашлось",
                modifier = Modifier.padding(top = 12.dp),
            )
        } else {
            Group(modifier = Modifier.padding(top = 12.dp)) {
                // Rows are keyed by id, or by name and realName when id is null, so each row keeps
                // its own state when the list changes. Two id-less entries with the same name and
                // realName would share a key.
                shown.forEachIndexed { i, m ->
                    key(m.id ?: "name:${m.name}|${m.realName}") {
                        // Separators go only between rows, never above the first.
                        if (i > 0) GroupSeparator()
                        // The whole row and both of its actions lead to onPick, so any tap selects
                        // this entry.
                        Box(Modifier.clickable { onPick(m) }) {
                            FoundMovieRow(
                                m = m,
                                client = client,
                                onOpen = { onPick(m) },
                                onAdded = { onPick(m) },
                                showDivider = false,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Group body of NoteSheet: a multi-line field bound to the note text.
@Composable
private fun NoteSheetContent(
    textState: MutableState<String>,
) {
    var text by textState
    Box(Modifier.padding(12.dp)) {
        AppTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { AppText("Заметка") },
            minLines = 4,
        )
    }
}
