package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.Group

/** Right-aligned chip showing the current sort; tapping it opens the ordering picker. */
@Composable
private fun LazyItemScope.OrderingChipRow(orderingState: MutableState<Boolean>, sort: MovieSort) {
    // Delegates to the caller's state, so setting it here opens the picker wherever that flag is
    // read.
    var ordering by orderingState
    // The width is capped at 980dp before filling, so on wide screens the chip sits at the cap's
    // right edge, not the screen's.
    Row(
        modifier = Modifier.widthIn(max = 980.dp).fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // Never shown as selected. A tap only sets the flag to true, so closing the picker is left
        // to whoever reads it.
        AppChip(
            false,
            { ordering = true },
            { Text(sort.label) },
            trailingIcon = { Icon(Icons.Outlined.Sort, contentDescription = null) },
        )
    }
}

/** Entry that sends the user to sort the undecided movies in the picker deck. */
@Composable
private fun LazyItemScope.UnsureDeckEntry(onPick: (MovieDeck.Mode) -> Unit) {
    Column(modifier = Modifier.readable().padding(horizontal = 16.dp)) {
        Group {
            ActionRow("\u0420\u0430\u0437\u043e\u0431\u0440\u0430\u0442\u044c \u0432 \u043f\u043e\u0434\u0431\u043e\u0440\u0435", Icons.Outlined.Style) {
                // Always opens the deck in Unsure mode.
                onPick(MovieDeck.Mode.Unsure)
            }
        }
    }
}

/** Stable keys for the loading placeholders. */
private val skeletonKey: (Int) -> Any = { index -> "skeleton-$index" }
