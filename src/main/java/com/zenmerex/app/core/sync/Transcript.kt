package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

// Rows keyed by message id. Merging upserts by id and keeps the fresher row revision,
// so duplicate rows are absorbed.
data class Transcript(
    val rows: Map<String, RawMessage> = emptyMap(),
    val hasMoreOlder: Boolean = false,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val machineOlder: MachineOlder? = null,
    /** The event seq this transcript is synced to. */
    val syncedSeq: Long = 0,
    val cuts: Int = 0,
    val mending: Boolean = false,
    val refreshes: Int = 0,
    /** The open read window, or null. See [ReadWindow]. */
    val window: ReadWindow? = null,
) {
    /**
     * Both this and minSeq are 0 when rows is empty.
     */
    val maxSeq: Long get() = rows.values.maxOfOrNull { it.seq } ?: 0
    val minSeq: Long get() = rows.values.minOfOrNull { it.seq } ?: 0
    val busy: Boolean get() = loading || mending

    /** What the surface renders: the open window's rows if there is one, else this transcript. */
    val shown: Transcript get() = window?.let {
        // The window copy carries no sync state, so seq, mending and refresh count reset.
        copy(rows = it.rows, hasMoreOlder = it.hasMoreOlder, loading = it.loading, loaded = true,
            error = it.error, window = null, machineOlder = null, syncedSeq = 0, mending = false,
            refreshes = 0)
    } ?: this

    fun merged(more: Collection<RawMessage>): Transcript {
        if (more.isEmpty()) return this
        val next = rows.toMutableMap()
        val w = window
        val windowed = if (w == null) emptyList()
            else more.filter { w.rows.containsKey(it.id) }
        for (row in more) {
            // Rows the open window already holds go only to the window, never into these rows.
            if (w != null && w.rows.containsKey(row.id)) continue
            val current = next[row.id]
            if (RowRevisions.fresher(row.rowRevision, current?.rowRevision)) {
                // An incoming row without a revision keeps the stored row's revision instead of
                // clearing it.
                next[row.id] = if (row.rowRevision == null && current?.rowRevision != null)
                    row.copy(rowRevision = current.rowRevision) else row
            }
        }
        // windowed is non-empty only when a window exists, so w is never null there.
        return copy(rows = next,
            window = if (windowed.isEmpty()) w else w!!.merged(windowed))
    }
}
