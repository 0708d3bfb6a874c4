package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowActionButton
import java.time.LocalDate

/** «Моя оценка» — выбор оценки таблетками. */
@Composable
private fun MarkCard(item: MovieItem, onMark: (Int) -> Unit) = Card {
    Column(Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 12.dp)) {
        AppText(
            "Моя оценка",
            Modifier.padding(start = 2.dp, bottom = 10.dp),
            style = MaterialTheme.typography.titleSmall,
            weight = FontWeight.SemiBold,
        )
        MarkPills(item.rating, onMark)
    }
}

/** «Когда смотрел» и «Впечатление» в одной группе. */
@Composable
private fun Mine(item: MovieItem, keep: (((MovieItem) -> MovieItem)) -> Unit) {
    // Saveable state keeps an open date picker open across configuration changes and process
    // restore.
    var pickDay by rememberSaveable { mutableStateOf(false) }
    var writing by rememberSaveable { mutableStateOf(false) }
    Group {
        val marked = item.marked
        // A null marked or a seen that is not true hides this row, so the day can only be set once
        // the item is marked as seen.
        if (marked?.seen == true) {
            NavRow(
                title = "Когда смотрел",
                trailing = dayWords(item.watched) ?: "Не указан",
                icon = Icons.Outlined.Event,
                iconColor = Hue.Blue,
                onClick = { pickDay = true },
            )
        }
        // A note that is null, empty or only whitespace shows the prompt instead of blank text.
        NavRow(
            title = "Впечатление",
            subtitle = item.note?.trim()?.takeIf { it.isNotEmpty() } ?: "Написать пару слов",
            icon = Icons.AutoMirrored.Outlined.Notes,
            iconColor = Hue.Violet,
            onClick = { writing = true },
        )
    }
}

// Removes the viewing day.
private fun mineClear(it: MovieItem) = it.copy(watched = null)

private fun mineDayChosen(keep: (((MovieItem) -> MovieItem)) -> Unit, day: LocalDate) {
    // LocalDate.toString stores the day in ISO-8601 year-month-day form.
    keep { it.copy(watched = day.toString()) }
}

/**
 * A null note is stored as is. The change goes to keep as a function of the item it is applied to.
 */
private fun mineNoteChanged(keep: (((MovieItem) -> MovieItem)) -> Unit, note: String?) {
    keep { it.copy(note = note) }
}

private fun alikeMerge2(m: MovieItem, merging: MutableState<MovieItem>) {
    merging.value = m
}

@Composable
private fun alikeButton(m: MovieItem, merging: MutableState<MovieItem>) {
    RowActionButton("Склеить", onClick = { merging.value = m })
}
