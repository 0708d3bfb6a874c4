package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.search.SearchWords

/** The one source of truth for the chat view: is search open, what's typed,
 *  and which match is on show. */
@Stable
class ChatSearchUi(val engine: ChatSearch) {
    var open by mutableStateOf(false)
        private set
    var text by mutableStateOf("")
        private set

    /** Whether the result list is shown; off while a single match is on show. */
    var listShown by mutableStateOf(true)

    /** The match on show, if any. */
    var current by mutableStateOf<ChatSearch.Hit?>(null)
        private set

    /** The search box opening. Nothing has been typed, so ask for nothing. */
    fun start() {
        open = true
        listShown = true
        current = null
    }

    /** A keystroke: bring the list back, drop the match on show and query
     *  the engine with the trimmed text. */
    fun type(q: String) {
        text = q
        // Any edit invalidates the match on show, so the list returns.
        listShown = true
        current = null
        // Trimmed to agree with the comparison in marked(); surrounding spaces do not change the
        // query.
        engine.query(q.trim())
    }

    /** Leaving the index for a hit: prefill the box and query before opening
     *  it on that hit. */
    fun openAt(query: String, hit: ChatSearch.Hit) {
        text = query
        // The text is set before querying so marked() agrees with this query; show() runs last,
        // leaving the list hidden.
        engine.query(query.trim())
        open = true
        show(hit)
    }

    /** Put a single match on show, hiding the list. */
    fun show(hit: ChatSearch.Hit) {
        current = hit
        listShown = false
    }

    /** Tear it down. With `stop = false` the engine is left running. */
    fun close(stop: Boolean = true) {
        open = false
        current = null
        text = ""
        listShown = true
        if (stop) engine.close()
    }

    /** The terms to mark: only while search is open on a match and the
     *  state's query is the one typed. Null otherwise, or when there are
     *  no terms. */
    fun marked(state: ChatSearch.State): List<SearchWords.Term>? {
        // A state left over from an earlier query fails this check, so its terms are not marked
        // while the engine catches up.
        current?.takeIf { open && state.query == text.trim() } ?: return null
        return SearchWords.terms(state.query)?.takeIf { it.isNotEmpty() }
    }
}
