package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieDeck.Mode
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/**
 * Movie decks, one per mode, kept while their catalog and filter stay the same.
 *
 * Only the New mode honors the filter; the others always use the default one.
 */
class Decks(
    private val client: HappierClient,
    private val scope: CoroutineScope,
) {
    private val made = HashMap<Mode, Pair<LoadedCatalog, MovieDeck>>()

    fun of(mode: Mode, catalog: LoadedCatalog, filter: MovieFilter = MovieFilter()): MovieDeck {
        // Other modes always get the default filter, so filter changes never rebuild their decks.
        val f = if (mode == Mode.New) filter else MovieFilter()
        val had = made[mode]
        // Reuse needs the very same catalog instance (===), not just an equal one, plus an equal
        // filter.
        if (had != null && had.first === catalog && had.second.filter == f) {
            return had.second
        }
        // The old deck is passed on only when its filter changed.
        val deck = MovieDeck(
            client.movies, catalog, mode, scope, f,
            had?.second?.takeIf { it.filter != f },
        )
        // This replaces any earlier deck for the mode. The catalog is stored for the identity
        // check on the next call.
        made[mode] = catalog to deck
        return deck
    }

    /** The mode's deck if one was made, else null. */
    fun existing(mode: Mode): MovieDeck? = made[mode]?.second

    /** Forget one mode's deck. */
    fun drop(mode: Mode) {
        made.remove(mode)
    }

    /** Forget them all. */
    fun clear() = made.clear()
}
