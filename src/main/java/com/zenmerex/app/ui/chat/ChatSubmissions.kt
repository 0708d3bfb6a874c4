/*
 * Reports whether a new id appeared since the previous call: either an unseen pending id or an
 * unseen own row whose sequence exceeds the last observed one.
 */
package com.zenmerex.app.ui.chat

internal class ChatSubmissions {
    private val seen = mutableSetOf<String>()
    private var observedSeq: Long? = null

    fun added(
        pending: Set<String>,
        ownRows: Map<String, Long>,
        latestSeq: Long,
        acceptCommitted: Boolean = true,
    ): Boolean {
        val before = observedSeq
        // The first call only records a baseline and returns false.
        val added = before != null && when {
            pending.any { it !in seen } -> true
            !acceptCommitted -> false
            else -> ownRows.any { (id, seq) -> id !in seen && seq > before }
        }
        seen += pending
        seen += ownRows.keys
        observedSeq = maxOf(before ?: 0L, latestSeq)
        return added
    }
}
