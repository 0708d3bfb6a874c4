package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieLinker
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The "alike" movie rows, the merge confirmation dialog and the catalog link and pick helpers.
// Used here, declared elsewhere in this file:
//   private fun shelfOf(status: MovieStatus): MovieShelf
//   private fun Alike(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, onRemoved: () -> Unit)
//   private fun CatalogLink(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, film: FoundMovie)
//   private fun alikeItems(state: MutableState<List<MovieItem>>): List<MovieItem>
//   private fun setAlikeMerging(state: MutableState<MovieItem?>, item: MovieItem?)
//   internal fun setAlikeFailed(state: MutableState<Boolean>, value: Boolean)
//   private fun setCatalogOpen(state: MutableState<Boolean>, value: Boolean)
//   private fun setCatalogQuery(state: MutableState<String>, query: String)
//   private fun catalogShown(state: MutableState<List<FoundMovie>>): List<FoundMovie>
//   private fun alikeRowClick(item: MovieItem, mergingState: MutableState<MovieItem?>): Unit
//   private fun alikeRowContent(item: MovieItem, mergingState: MutableState<MovieItem?>)
//   private suspend fun alikeMergeRun(keepThis: Boolean, client: HappierClient, item: MovieItem, other: MovieItem, onRemoved: () -> Unit, failedState: MutableState<Boolean>)
//   private fun MergeConfirmLabel()
//   private fun MergeCancelLabel()
@Composable
private fun ColumnScope.AlikeRows(alikeState: MutableState<List<MovieItem>>, catalog: LoadedCatalog, client: HappierClient, mergingState: MutableState<MovieItem?>) {
    val alike = alikeItems(alikeState)
    alike.forEachIndexed { i, m ->
        if (i > 0) RowDivider()
        val d = MovieDeck.described(m, catalog)
        val title = m.title
        // The subtitle is the description line, if non-empty, then the shelf title in «» or "без
        // отметки", joined by " · ". For example, an empty line and no mark give just "без
        // отметки".
        val sub = listOfNotNull(line(d).ifEmpty { null }, m.marked?.let { "«${shelfOf(it).title}»" } ?: "без отметки").joinToString(" · ")
        FilmRow(
            title,
            sub,
            null,
            remember(m) { { alikeRowClick(m, mergingState) } },
            rememberCover(d, client),
        ) { alikeRowContent(m, mergingState) }
    }
}

/** Закрыть подтверждение, сбросить ошибку и запустить слияние в фоне. */
private fun alikeMergeConfirm(
    scope: CoroutineScope,
    mergingState: MutableState<MovieItem?>,
    failedState: MutableState<Boolean>,
    keepThis: Boolean,
    client: HappierClient,
    item: MovieItem,
    other: MovieItem,
    onRemoved: () -> Unit,
) {
    // Close the dialog and clear any earlier failure before launching. That way a stale error is
    // not shown while the new merge runs. failedState is handed to the run so it can set the flag
    // again.
    setAlikeMerging(mergingState, null)
    setAlikeFailed(failedState, false)
    scope.launch { alikeMergeRun(keepThis, client, item, other, onRemoved, failedState) }
}

@Composable
private fun AlikeConfirmButton(scope: CoroutineScope, keepThis: Boolean, client: HappierClient, item: MovieItem, other: MovieItem, onRemoved: () -> Unit, mergingState: MutableState<MovieItem?>, failedState: MutableState<Boolean>) {
    // The click lambda is rebuilt only when one of the keyed values changes. mergingState and
    // failedState are not keys.
    TextButton(remember(scope, keepThis, client, item, other, onRemoved) { { alikeMergeConfirm(scope, mergingState, failedState, keepThis, client, item, other, onRemoved) } }) { MergeConfirmLabel() }
}

@Composable
private fun AlikeCancelButton(mergingState: MutableState<MovieItem?>) {
    // With no keys, the lambda from the first composition is kept for the life of this button.
    TextButton(remember { { setAlikeMerging(mergingState, null) } }) { MergeCancelLabel() }
}

@Composable
private fun AlikeQuestionText(other: MovieItem) {
    // The year is added in parentheses only when present. For example, year 1999 gives "…
    // (1999)?".
    AppText("Склеить с «${other.title}»${other.year?.let { " ($it)" }.orEmpty()}?")
}

@Composable
private fun AlikeKeptText(kept: MovieItem) {
    AppText("Останется один фильм — «${kept.title}». Заметки обоих сложатся; оценка и дата — его, а если их нет — второго.")
}

@Composable
private fun AlikeRecompose(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, onRemoved: () -> Unit) {
    Alike(client, catalog, item, onRemoved)
}

@Composable
private fun CatalogLinkRecompose(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, film: FoundMovie) {
    CatalogLink(client, catalog, item, film)
}

/** Привязать фильм из каталога к записи и закрыть пикер. */
private fun linkFoundMovie(client: HappierClient, item: MovieItem, openState: MutableState<Boolean>, f: FoundMovie) {
    // Re-read the stored entry by id so the link applies to its latest saved state rather than the
    // snapshot this caller holds. Fall back to the passed item when the store has no entry for
    // that id.
    val current = client.movies.items.value[item.id]?.item ?: item
    client.movies.saveSoon(MovieLinker.apply(current, f))
    setCatalogOpen(openState, false)
}

@Composable
private fun CatalogLinkUpdate(client: HappierClient, catalog: LoadedCatalog, item: MovieItem, film: FoundMovie) {
    CatalogLink(client, catalog, item, film)
}

// Обновить строку поиска пикера.
private fun onQueryChanged(queryState: MutableState<String>, query: String) {
    setCatalogQuery(queryState, query)
}

@Composable
private fun ColumnScope.CatalogPickRows(shownState: MutableState<List<FoundMovie>>, onPick: (FoundMovie) -> Unit, client: HappierClient) {
    val shown = catalogShown(shownState)
    shown.forEachIndexed { i, f ->
        if (i > 0) RowDivider()
        FilmRow(
            f.title,
            line(f).takeIf { it.isNotEmpty() },
            null,
            remember(onPick, f) { { onPick(f) } },
            rememberCover(f, client),
        )
    }
}
