package com.zenmerex.app.ui.movies

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The movie catalog, loaded at most once while a load is running or has succeeded. */
class CatalogLoad(
    private val client: HappierClient,
    private val scope: CoroutineScope,
) {
    /** The loaded catalog, or null until a load succeeds. */
    var catalog: LoadedCatalog? by mutableStateOf(null)
        private set

    /** The last load's problem, if it failed. */
    var problem: String? by mutableStateOf(null)
        private set

    private var job: Job? = null

    fun ensure() {
        // Once a load has succeeded, the catalog is never reloaded.
        if (catalog != null) return
        // A running load is never started twice. A finished failed one lets this call retry.
        if (job?.isActive == true) return
        // Clears the old error so it isn't shown while the retry runs.
        problem = null
        job = scope.launch {
            runCatching { client.movieCatalog.load() }
                .onSuccess { catalog = it }
                .onFailure {
                    // On failure the catalog stays null, so the next ensure() tries again.
                    problem = ErrorText.of(it, "Каталог фильмов не загрузился")
                }
        }
    }
}
