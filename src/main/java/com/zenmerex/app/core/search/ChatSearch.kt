/*
 * Declares a chat-history search contract: callers send commands through the five methods and
 * observe every result through the single state flow, whose State bundles the query, hits,
 * running, done and paused flags, reachedAt and error.
 */
package com.zenmerex.app.core.search

import kotlinx.coroutines.flow.StateFlow

/** Поиск по переписке чата. */
interface ChatSearch {
    val state: StateFlow<State>

    fun query(q: String)

    fun more()

    fun retry()

    fun goOn()

    fun close()

    /**
     * Defaults describe an idle search: empty query, no hits, not running, not done, not paused,
     * no error.
     */
    data class State(
        val query: String = "",
        val hits: List<Hit> = emptyList(),
        val running: Boolean = false,
        val done: Boolean = false,
        val reachedAt: Long? = null,
        val error: String? = null,
        val paused: Boolean = false,
    )

    data class Hit(
        val id: String,
        val seq: Long,
        val mine: Boolean,
        val at: Long,
        val snippet: SearchWords.Snippet,
        // ключ записи; по умолчанию совпадает с [id]
        val key: String = id,
        val localId: String? = null,
        val fromId: String? = null,
        val fromName: String? = null,
    )

    companion object {
        /** Минимальная длина запроса. */
        const val MIN_QUERY = 2
    }
}
