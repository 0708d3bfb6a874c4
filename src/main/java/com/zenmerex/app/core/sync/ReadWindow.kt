package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/**
 * One scope's in-memory message window, spanning `[minSeq, maxSeq]`.
 *
 * Immutable — every change produces a new window.
 */
data class ReadWindow(
    /** Row id → message for every loaded row. */
    val rows: Map<String, RawMessage>,
    /** Row id → size, for size-aware eviction. */
    val sizes: Map<String, Int>,
    /** Whether the OLDER edge has more history to fetch. */
    val hasMoreOlder: Boolean,
    /** Generation counter of the window. */
    val gen: Int,
    val loading: Boolean = false,
    val error: String? = null,
    /** Opaque owner token. */
    val owner: Any? = null,
) {
    /** Lowest seq actually loaded; 0 when empty. */
    val minSeq: Long get() = rows.values.minOfOrNull { it.seq } ?: 0

    /** Highest seq actually loaded; 0 when empty. */
    val maxSeq: Long get() = rows.values.maxOfOrNull { it.seq } ?: 0

    /**
     * Fold another batch of rows in, keeping a row only when its [RawMessage.rowRevision]
     * is at least as fresh as the loaded one (see [RowRevisions]); an incoming row without
     * a revision inherits the known one. [moreSizes] are added to [sizes]. An empty [more]
     * returns this window unchanged.
     */
    fun merged(more: Collection<RawMessage>, moreSizes: Map<String, Int> = emptyMap()): ReadWindow {
        if (more.isEmpty()) return this
        // Existing ids keep their place in the copy; new ids are appended; [rows] itself is never
        // modified.
        val out = LinkedHashMap(rows)
        for (r in more) {
            val old = out[r.id]?.rowRevision
            // Equal revisions pass, so a re-delivered row replaces the loaded one.
            if (!RowRevisions.fresher(r.rowRevision, old)) continue
            // Copying the known revision onto a revision-less row keeps the stored row stamped, so
            // a later row with a lower revision is still rejected instead of passing as fresh
            // against null.
            out[r.id] = if (r.rowRevision == null && old != null) r.copy(rowRevision = old) else r
        }
        // An entry in [moreSizes] replaces the size already stored under that id.
        return copy(rows = out, sizes = if (moreSizes.isEmpty()) sizes else sizes + moreSizes)
    }

    /**
     * Restrict to rows whose seq lies inside [keep]; [sizes] are filtered to the kept rows.
     * Edge flags are kept as-is.
     */
    fun only(keep: LongRange): ReadWindow {
        val kept = rows.filterValues { it.seq in keep }
        // Sizes are keyed by row id, so evicted rows drop out of the byte accounting too.
        return copy(rows = kept, sizes = sizes.filterKeys { it in kept })
    }
}
