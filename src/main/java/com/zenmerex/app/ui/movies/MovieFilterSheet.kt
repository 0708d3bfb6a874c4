/*
 * Shows a sheet that edits a movie filter as a local draft and previews how many films match that
 * draft. Each piece of the filter lives in its own remembered state, seeded from the incoming
 * filter. Every recomposition rebuilds the draft from those states, and a producer keyed on the
 * draft re-runs the count after a short pause. Apply hands the draft to the caller and then closes
 * the sheet. The name picker keeps only its own search query and reports each change to the chosen
 * names back through a callback.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.movies.MovieForm
import com.zenmerex.app.core.movies.MovieGenre
import com.zenmerex.app.core.movies.MovieName
import com.zenmerex.app.core.movies.MovieRole
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.people.PersonAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Choices for the critics threshold; null is the "Любая" option, and each number is shown as "от
 * N%".
 */
private val CRITICS = listOf(null, 60, 70, 80, 90)

/** Bottom sheet editing a [MovieFilter]; [count] previews how many films match the draft. */
@Composable
fun MovieFilterSheet(
    filter: MovieFilter,
    count: (MovieFilter) -> Int?,
    onApply: (MovieFilter) -> Unit,
    onDismiss: () -> Unit,
    suggest: (String, List<MovieName>) -> List<MovieName> = { _, _ -> emptyList() },
) {
    // remember has no keys here, so these states are seeded from filter once, when the sheet
    // enters composition; a new filter passed later does not reset them.
    var form by remember { mutableStateOf(filter.form) }
    var genres by remember { mutableStateOf(filter.genres) }
    // Year fields hold raw text; a missing bound starts as an empty string.
    var from by remember { mutableStateOf(filter.yearFrom?.toString().orEmpty()) }
    var to by remember { mutableStateOf(filter.yearTo?.toString().orEmpty()) }
    var names by remember { mutableStateOf(filter.names) }
    var critics by remember { mutableStateOf(filter.criticsFrom) }
    var onlyUnseen by remember { mutableStateOf(filter.onlyUnseen) }

    // A plausible release year, or null.
    fun year(s: String): Int? = s.trim().toIntOrNull()?.takeIf { it in 1870..2200 }

    // A field is flagged only once it has four digits: "1850" fails the 1870..2200 check and shows
    // an error, while "18" is not flagged but still blocks Apply through typing.
    val fromWrong = from.length == 4 && year(from) == null
    val toWrong = to.length == 4 && year(to) == null
    // Mid-typing: 1–3 digits in a year field keep Apply disabled.
    val typing = from.length in 1..3 || to.length in 1..3
    // Either field order works: the smaller year becomes the start.
    val a = year(from)
    // A bound that is empty, partial or out of range becomes null, so the draft simply leaves it
    // open while the count is previewed.
    val b = year(to)
    // For example, from "2010" and to "1995" gives yearFrom 1995 and yearTo 2010; with only "2010"
    // in the start field, yearFrom is 2010 and yearTo stays null.
    val draft = MovieFilter(
        yearFrom = if (a != null && b != null) minOf(a, b) else a,
        yearTo = if (a != null && b != null) maxOf(a, b) else b,
        genres = genres, names = names,
        criticsFrom = critics, onlyUnseen = onlyUnseen, form = form,
    )
    // The producer restarts whenever the draft key changes, which cancels any earlier wait or
    // count. The value first drops back to null so the button hides a stale number. After a 250 ms
    // pause, count runs off the main thread, and a null result leaves the label without a number.
    val n by produceState<Int?>(null, draft) {
        value = null
        kotlinx.coroutines.delay(250) // debounce
        value = withContext(Dispatchers.Default) { count(draft) }
    }

    AdaptiveSheet(onDismiss, draft != filter) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("Фильтры", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The reset icon appears only when the draft differs from a default MovieFilter(); it
            // rewrites the local states but neither applies nor dismisses.
            if (draft != MovieFilter()) {
                IconButton({
                    form = MovieForm.All; genres = emptySet()
                    from = ""; to = ""; names = emptyList()
                    critics = null; onlyUnseen = true
                }) { Icon(Icons.Outlined.Close, null) }
            }
        }
        Column(
            Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            // Every MovieForm entry becomes one segment, labelled by its title.
            SegmentedControl(
                options = MovieForm.entries.map { it to it.title },
                selected = form, onSelect = { form = it }, height = 44.dp,
                modifier = Modifier.padding(top = 12.dp),
            )

            GroupHeading("Жанры", Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 8.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each chip toggles its genre in or out of the set, so tapping twice restores the
                // previous selection.
                MovieGenre.entries.forEach { g ->
                    AppChip(selected = g in genres, onClick = {
                        genres = if (g in genres) genres - g else genres + g
                    }, label = { AppText(g.title) })
                }
            }

            Group("Годы выхода", modifier = Modifier.padding(top = 12.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Input is reduced to digits and cut to four characters, so pasting "19a95x7"
                    // leaves "1995".
                    AppTextField(from, { from = it.filter(Char::isDigit).take(4) }, Modifier.weight(1f),
                        placeholder = { AppText("От") },
                        isError = fromWrong, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    AppText("—", style = MaterialTheme.typography.titleMedium)
                    AppTextField(to, { to = it.filter(Char::isDigit).take(4) }, Modifier.weight(1f),
                        placeholder = { AppText("До") },
                        isError = toWrong, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                }
            }

            Group("Люди и студии") {
                // Name edits flow back through this setter, which changes the draft and restarts
                // the count.
                NamesPicker(names, { names = it }, suggest)
            }

            Group {
                // The options come from CRITICS, so the selected value is either null or one of
                // those thresholds.
                PickerRow(
                    label = "Оценка критиков",
                    options = CRITICS.map { Option(it, it?.let { v -> "от $v%" } ?: "Любая") },
                    selected = critics, icon = Icons.Outlined.Reviews, iconColor = Hue.Amber,
                    onSelect = { critics = it },
                )
                RowDivider()
                SwitchRow(
                    "Только непросмотренные", checked = onlyUnseen, icon = Icons.Outlined.VisibilityOff,
                    iconColor = Hue.Grey,
                    onCheckedChange = { onlyUnseen = it },
                )
            }
        }

        // A pending or null count does not block Apply; only a confirmed zero does, along with a
        // wrong or half-typed year.
        val canApply = !fromWrong && !toWrong && !typing && n != 0
        // onApply receives the draft before onDismiss closes the sheet.
        Button(
            onClick = { onApply(draft); onDismiss() },
            enabled = canApply,
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 16.dp)
                .heightIn(min = 52.dp)
                // Keep the button above the navigation bar.
                .navigationBarsPadding(),
        ) {
            // The label shows the count only once the producer has delivered one.
            AppText(when (val c = n) {
                null -> "Показать"
                0 -> "Таких фильмов нет"
                else -> "Показать ${films(c)}"
            })
        }
    }
}

/**
 * The when covers all three roles, and both the name chips and the suggestion rows use it for
 * their icons.
 */
fun MovieRole.icon(): ImageVector = when (this) {
    MovieRole.Actor -> Icons.Outlined.Person
    MovieRole.Director -> Icons.Outlined.Videocam
    MovieRole.Studio -> Icons.Outlined.Apartment
}

/**
 * Names are owned by the caller and changed only through onNames; this composable keeps only the
 * query text.
 */
@Composable
private fun NamesPicker(
    names: List<MovieName>,
    onNames: (List<MovieName>) -> Unit,
    suggest: (String, List<MovieName>) -> List<MovieName>,
) {
    var query by remember { mutableStateOf("") }
    // A blank query clears suggestions at once, with no delay. Otherwise a new query or a change
    // to names cancels the pending lookup and waits 120 ms before calling suggest off the main
    // thread, passing the current names along with the query.
    val found by produceState(emptyList<MovieName>(), query, names) {
        value = if (query.isBlank()) emptyList() else {
            kotlinx.coroutines.delay(120)
            withContext(Dispatchers.Default) { suggest(query, names) }
        }
    }
    // Selected names, the search field and the suggestions stack in one column, spaced 8 dp apart.
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selected names wrap like the genre row above; « или » sits between them.
        if (names.isNotEmpty()) FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Removal uses names - mn, which drops the first element equal to mn.
            names.forEachIndexed { i, mn ->
                // Tapping the chip removes the name; the role icon leads it.
                AppChip(
                    selected = true,
                    onClick = { onNames(names - mn) },
                    label = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Long names are capped at 220 dp and end with an ellipsis, so one
                            // chip cannot take over the row.
                            AppText(mn.name, Modifier.widthIn(max = 220.dp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1)
                            Icon(Icons.Outlined.Close, contentDescription = "Убрать: ${mn.name}",
                                modifier = Modifier.padding(start = 4.dp).size(16.dp))
                        }
                    },
                    leadingIcon = { Icon(mn.role.icon(), null, Modifier.size(18.dp)) },
                )
                // The separator goes only between chips: three names produce "или" after the first
                // and the second.
                if (i < names.lastIndex) AppText(
                    "или", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        AppTextField(query, { query = it }, Modifier.fillMaxWidth(),
            placeholder = { AppText("Имя или студия") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true)
        // Plain Column — the sheet already scrolls.
        if (found.isNotEmpty()) Column {
            // Picking a suggestion appends it and clears the query; the blank query then empties
            // the list through the producer above.
            found.forEach { mn ->
                ItemRow(
                    mn.name, mn.role.title,
                    icon = if (mn.role == MovieRole.Studio) mn.role.icon() else null,
                    trailing = { Icon(Icons.Outlined.Add, null) },
                    // People get an avatar; studios keep the role icon.
                    avatar = if (mn.role == MovieRole.Studio) null
                        else { { PersonAvatar(mn.name, mn.name, 36.dp) } },
                    onClick = { onNames(names + mn); query = "" },
                )
            }
        }
    }
}
