/*
 * Shows a form for adding a movie by hand or editing a saved one, and saves the result through the
 * client. Form fields live in Compose state, and a debounced effect searches the catalog and the
 * user's own list on a background dispatcher while a new movie's name is typed. Suggestion rows
 * let the user open a found film or answer with it at once instead of creating a new item. On
 * save, movieDraft builds the item from the trimmed fields and tries to link it with the cached
 * catalog before it is handed to saveSoon.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieLinker
import com.zenmerex.app.core.movies.MovieSearch
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val LIKE = 5

/** Карточка фильма для ручного добавления и правки полей. Пока вводится
 *  название нового фильма, показывает похожие из каталога и из своего списка. */
@Composable
fun MovieEditSheet(
    client: HappierClient,
    movie: MovieItem?,
    title: String,
    status: MovieStatus,
    onSaved: (MovieItem) -> Unit = {},
    onOpen: (FoundMovie, MovieItem?) -> Unit = { _, _ -> },
    onDismiss: () -> Unit,
) {
    // An existing movie's title wins over the title argument; the state holders for name and
    // original are kept as objects so they can be passed to editSuggestions.
    val nameState = remember { mutableStateOf(movie?.title ?: title) }
    var name by nameState
    val originalState = remember { mutableStateOf(movie?.original ?: "") }
    var original by originalState
    var year by remember { mutableStateOf(movie?.year?.toString() ?: "") }
    var director by remember { mutableStateOf(movie?.director ?: "") }
    var cast by remember { mutableStateOf(movie?.cast ?: "") }
    // Only four-digit years from 1870 to 2200 count: "1999" gives 1999, "1850" gives null, and an
    // empty field gives null without marking an error, so valid then depends on the name alone.
    val yearValue = year.trim().toIntOrNull()?.takeIf { it in 1870..2200 }
    val yearWrong = year.isNotBlank() && yearValue == null
    val valid = name.isNotBlank() && !yearWrong

    // Что уже знаем: каталог и своя коллекция.
    // Индекс строится один раз, а не при каждом вводе.
    val cat = remember { client.movieCatalog.cached() }
    // Without keys, this snapshot of the stored items is taken once, so items saved while the
    // sheet is open are not seen here, and the index keyed on it is built only once.
    val mine = remember { client.movies.items.value.values.map { it.item } }
    val index = remember(mine) { MovieIndex(mine) }
    var like by remember { mutableStateOf<List<FoundMovie>>(emptyList()) }
    var inMine by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Any change of name, original or parsed year cancels the running effect and starts a new one.
    // The 150 ms delay therefore acts as a debounce: keystrokes closer together than that never
    // reach the search.
    LaunchedEffect(name, original, yearValue, cat) {
        // Suggestions are only for new movies; when editing, or when the name has no searchable
        // words, both lists are cleared.
        if (movie != null || MovieSearch.words(name).isEmpty()) {
            like = emptyList(); inMine = emptyList(); return@LaunchedEffect
        }
        delay(150)
        // The search runs on the Default dispatcher, off the main thread, and returns a pair whose
        // first part feeds the catalog list and whose second feeds the own-list section.
        val found = withContext(Dispatchers.Default) {
            editSuggestions(cat, yearValue, mine, nameState, originalState, index)
        }
        like = found.first; inMine = found.second
    }

    AdaptiveSheet(onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
        ) {
            AppText(
                if (movie == null) "Новый фильм" else "Данные фильма",
                style = MaterialTheme.typography.titleLarge,
            )
            Group(modifier = Modifier.padding(top = 12.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppTextField(value = name, onValueChange = { name = it },
                        placeholder = { AppText("Название*") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                    AppTextField(value = original, onValueChange = { original = it },
                        placeholder = { AppText("Оригинальное название") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                    // Non-digits are dropped and at most four digits are kept, so pasting
                    // "19a99x5" leaves "1999".
                    AppTextField(value = year, onValueChange = { year = it.filter(Char::isDigit).take(4) },
                        placeholder = { AppText("Год*") }, isError = yearWrong,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                }
            }
            Group("Кто снял и кто играет") {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppTextField(value = director, onValueChange = { director = it },
                        placeholder = { AppText("Режиссёр*") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                    AppTextField(value = cast, onValueChange = { cast = it },
                        placeholder = { AppText("В главных ролях") }, modifier = Modifier.fillMaxWidth())
                }
            }
            // Похожие фильмы из каталога.
            if (like.isNotEmpty()) {
                Group("Не этот ли?") {
                    like.forEachIndexed { i, f ->
                        if (i > 0) RowDivider()
                        // A match in the own collection changes both the subtitle, which gains the
                        // shelf words, and what opening the row passes along.
                        val there = index.find(f)
                        FilmRow(f.title,
                            listOfNotNull(line(f).takeIf(String::isNotEmpty), there?.shelfWords()).joinToString(" · ").ifEmpty { null },
                            null,
                            cover = rememberCover(f, client),
                            onClick = {
                                onDismiss(); onOpen(f, there)
                            },
                        ) {
                            // The quick answer appears only for films not yet in the collection;
                            // it answers with the sheet's status and then closes without saving
                            // the form fields.
                            if (there == null) RowActionButton("Это он") {
                                client.movies.answerSoon(f, status, null)
                                onDismiss()
                            }
                        }
                    }
                }
            }
            if (inMine.isNotEmpty()) {
                Group("Уже в вашем списке") {
                    inMine.forEachIndexed { i, m ->
                        if (i > 0) RowDivider()
                        // Turns the stored item into a FoundMovie with the cached catalog, so the
                        // row can show a line and cover like catalog results.
                        val f = MovieDeck.described(m, cat)
                        FilmRow(m.title,
                            listOfNotNull(line(f).takeIf(String::isNotEmpty), m.shelfWords()).joinToString(" · "),
                            null,
                            cover = rememberCover(f, client),
                            onClick = { onDismiss(); onOpen(f, m) })
                    }
                }
            }
            // Only a new movie gets the hint, and its wording depends on whether a catalog was
            // cached when the sheet opened.
            if (movie == null) {
                Hint(
                    if (cat == null) "Каталог ещё не загружен — фильм сохранится без него, без обложки и описания."
                    else "Фильм сохранится у вас без каталога — без обложки и описания.",
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // Disabled while the name is blank or the year is invalid; when pressed it saves,
            // reports the item to onSaved and closes the sheet.
            Button(
                onClick = {
                    val m = movieDraft(movie, yearValue, client, status, cat, name, original, director, cast)
                    client.movies.saveSoon(m)
                    onSaved(m); onDismiss()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .heightIn(min = 48.dp),
                enabled = valid,
            ) { AppText(if (movie == null) "Добавить" else "Сохранить") }
        }
    }
}

/** Что написано о фильме из моей же коллекции: первая полка, где он лежит. */
private fun MovieItem.shelfWords(): String {
    // MovieShelf.entries order decides the label when an item sits on several shelves; an item on
    // none reads "без отметки".
    val shelf = MovieShelf.entries.firstOrNull { it.has(this) }
    return shelf?.let { "в списке «${it.title}»" } ?: "без отметки"
}

/** Черновик фильма из полей формы; ещё не связанный с каталогом фильм
 *  пробует связать по загруженному каталогу. */
private fun movieDraft(
    movie: MovieItem?,
    yearValue: Int?,
    client: HappierClient,
    status: MovieStatus,
    cat: LoadedCatalog?,
    name: String,
    original: String,
    director: String,
    cast: String,
): MovieItem {
    // For an existing movie the current stored copy by id is preferred, so fields changed
    // elsewhere since the sheet opened are kept; the passed movie is used only if that id is no
    // longer stored.
    val own = movie?.let { client.movies.items.value[it.id]?.item ?: it }
        ?: run {
            val now = System.currentTimeMillis()
            // A new item gets equal created and updated times; added by hand while the catalog
            // was loaded, it is marked as not in the catalog.
            MovieItem(id = client.movies.newId(), title = name.trim(), by = "app",
                createdAt = now, updatedAt = now, status = status, notInCatalog = cat != null)
        }
    // Only the five form fields are replaced; blank optional fields become null, so an original of
    // "  " is stored as null.
    val draft = own.copy(
        title = name.trim(),
        original = original.trim().ifEmpty { null },
        year = yearValue,
        director = director.trim().ifEmpty { null },
        cast = cast.trim().ifEmpty { null },
    )
    // Связываем с каталогом только то, что ещё не связано и не помечено как отсутствующее в нём.
    val verdict = if (draft.wikidata == null && !draft.notInCatalog) {
        // The catalog is read again here rather than reusing the sheet's snapshot, and any resolve
        // outcome other than Found is dropped by the safe cast.
        client.movieCatalog.cached()?.let { MovieLinker.resolve(draft, it) } as? MovieLinker.Link.Found
    } else null
    // A found film is merged into the draft by MovieLinker; otherwise the draft is returned as
    // built from the form.
    return verdict?.let { MovieLinker.apply(draft, it.film) } ?: draft
}
