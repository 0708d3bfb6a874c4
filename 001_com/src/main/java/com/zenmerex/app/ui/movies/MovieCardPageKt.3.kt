package com.zenmerex.app.ui.movies

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.Group
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object MovieCardPageKt {

    /**
     * Films of the catalogue that plausibly are this one. The list is computed off the
     * main thread whenever the item or the stored movies change, and the group is hidden
     * entirely when it is empty. Merging opens a confirmation dialog.
     */
    @Composable
    private fun Alike(
        client: HappierClient,
        catalog: LoadedCatalog,
        item: MovieItem,
        onRemoved: () -> Unit,
    ) {
        val stored by client.movies.items.collectAsState()
        var alike by remember { mutableStateOf(emptyList<MovieItem>()) }
        LaunchedEffect(item, stored) {
            // Runs on the default dispatcher; a change of item or stored movies cancels the
            // running match and starts a new one.
            alike = withContext(Dispatchers.Default) { alikeMatches(item, stored) }
        }
        // The film picked for merging with this one; null while no dialog is open.
        var merging by remember { mutableStateOf<MovieItem?>(null) }
        var failed by remember { mutableStateOf(false) }
        // This scope is cancelled when this group leaves the composition, so a merge still in
        // flight is cancelled with it.
        val merge = rememberCoroutineScope()
        // The state above is remembered before this return, so it survives the list turning empty
        // and back.
        if (alike.isEmpty()) return
        Group(
            title = "Похоже, это один фильм",
            footer = if (failed) "Не склеилось: нет связи или фильм только что изменился. Попробуйте ещё раз."
            else "Склеенный фильм сохранит заметки обоих, а оценку, дату и ответ «смотрел» — того, у кого они есть.",
        ) {
            alike.forEach { other ->
                AlikeRow(
                    other,
                    catalog,
                    client,
                    onMerge = { merging = other },
                )
            }
        }
        merging?.let { other ->
            // Keep this film only when it alone is linked to Wikidata.
            val keepThis = item.wikidata != null && other.wikidata == null
            // When both films or neither are linked to Wikidata, the other film is kept and this
            // one is dropped.
            val kept = if (keepThis) item else other
            AlertDialog(
                onDismissRequest = { merging = null },
                title = { Text("Объединить с «${other.title}»?") },
                text = {
                    Text(
                        "Оценка, дата просмотра и ответ «смотрел» — от того, у кого они есть, " +
                            "а записи сохранятся обе. «${kept.title}» останется.",
                    )
                },
                confirmButton = {
                    TextButton({
                        // The dialog closes and the earlier error footer clears before the merge
                        // starts, so a retry shows the neutral footer while it runs.
                        merging = null
                        failed = false
                        merge.launch {
                            val keep = if (keepThis) item else other
                            val drop = if (keepThis) other else item
                            // A false result sets the error footer.
                            if (client.movies.merge(keep.token, drop.token)) {
                                onRemoved()
                            } else failed = true
                        }
                    }) { Text("Объединить") }
                },
                dismissButton = { TextButton({ merging = null }) { Text("Отмена") } },
            )
        }
    }

}
