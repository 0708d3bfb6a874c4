package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import java.time.LocalDate

/**
 * Indexed by monthValue - 1, so it must hold exactly twelve entries in calendar order.
 */
private val MONTHS = listOf(
    "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"
)

// Picking a sort stores its name and leaves manual ordering mode.
private fun applySort(sortName: MutableState<String>, ordering: MutableState<Boolean>, it: MovieSort) {
    // Stores the enum constant name, so renaming an entry changes the stored value.
    sortName.value = it.name
    ordering.value = false
}

/**
 * Expects a non-empty row, since first() throws on an empty list. Example: group "Без оценки",
 * index 2, first id 7 gives "g-Без оценки-2-7".
 */
private fun posterRowKey(group: String, i: Int, r: List<MovieItem>): Any =
    "g-$group-$i-${r.first().id}"

/**
 * Every unrated movie lands in one shared group.
 */
private fun ratingGroup(m: MovieItem): String =
    m.rating?.let { "Оценка $it" } ?: "Без оценки"

// Groups by the month of the watch date; the year is added when it isn't the given one.
private fun watchedGroup(year: Int, m: MovieItem): String =
    m.watched
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.let { d -> MONTHS[d.monthValue - 1] + if (d.year != year) " ${d.year}" else "" }
        ?: "Без даты"

@Composable
private fun ColumnScope.SortSheetContent(sort: MovieSort, onSort: (MovieSort) -> Unit) {
    AppText(
        "Порядок",
        Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
        style = MaterialTheme.typography.titleLarge
    )
    Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
        Group {
            // Each row's click lambda is remembered per sort and callback, so it stays the same
            // across recompositions.
            MovieSort.entries.forEach { s ->
                ChoiceRow(
                    title = s.title,
                    selected = s == sort,
                    icon = if (s == MovieSort.Watched) Icons.Outlined.CalendarMonth else Icons.Outlined.StarOutline,
                    hue = if (s == MovieSort.Watched) Hue.Blue else Hue.Amber,
                    onClick = remember(onSort, s) { { onSort(s) } }
                )
            }
        }
    }
}
