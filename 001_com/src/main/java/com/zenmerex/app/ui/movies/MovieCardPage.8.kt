package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.cardColor

// No-op handler for text callbacks.
private fun ignoreText(it: String) {
}

// Page bar actions: the share pill and, when a saved item exists, the film menu.
@Composable
private fun RowScope.PageBarActions(
    item: MovieItem?,
    onEdit: (MovieItem) -> Unit,
    reset: () -> Unit,
    unrate: () -> Unit,
    sharing: MutableState<Boolean>
) {
    SharePill(onClick = { sharing.value = true })
    // The share pill always shows; the film menu needs a saved item.
    if (item != null) {
        FilmMenu(
            item,
            { onEdit(item) },
            reset,
            unrate
        )
    }
}

// Film menu entries; each closes the menu before running its action.
@Composable
private fun ColumnScope.FilmMenuItems(
    onEdit: () -> Unit,
    item: MovieItem,
    onReset: () -> Unit,
    onUnrate: () -> Unit,
    open: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Edit") },
        onClick = {
            open.value = false
            onEdit()
        },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
    )
    // Reset is offered only while the item is not unmarked, so an unmarked item shows just Edit
    // and possibly Remove rating.
    if (!item.unmarked) {
        DropdownMenuItem(
            text = { Text("Reset") },
            onClick = {
                open.value = false
                onReset()
            },
            leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) }
        )
    }
    // Remove rating appears only when a rating exists. Each entry clears open before its action,
    // so the menu closes even if the action changes the screen.
    if (item.rating != null) {
        DropdownMenuItem(
            text = { Text("Remove rating") },
            onClick = {
                open.value = false
                onUnrate()
            },
            leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) }
        )
    }
}

// Kinopoisk rating badge followed by at most three genre badges.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.IdentityBadges(
    facts: FilmFacts,
    genres: List<String>
) {
    // No Kinopoisk value means no rating badge, and the genres start the row.
    facts.kinopoisk?.let {
        Badge(
            "\u041a\u041f ${it.line}",
            Hue.Amber.color(),
            true
        )
    }
    // take(3) caps the genre badges: five genres show the first three, and an empty list shows
    // none.
    genres.take(3).forEach {
        Badge(
            it,
            cardColor()
        )
    }
}
