package com.zenmerex.app.core.sync

/**
 * Trim rules for a loaded window: keep a run around the rows the reader has seen, padded
 * by a margin, and evict from the other rows. Pure so the eviction rules are unit-testable.
 */
object ReadingWindows {
    /** The window edge a page or live delta just grew. */
    enum class Grew { Older, Newer }

    /** Ring sizes and ceilings for a trim. */
    data class Limits(
        /** Row count above which a trim is considered. */
        val rows: Int = 600,
        /** Byte count above which a trim is considered. */
        val bytes: Long = 16L shl 20,
        /** Rows padded around the seen run on the side that did not grow. */
        val margin: Int = 200,
        /** Rows beyond the seen run that byte shedding leaves in place. */
        val minMargin: Int = 40,
    )
    /** One loaded row for trim bookkeeping: its seq plus its size in bytes. */
    data class Row(val seq: Long, val bytes: Int)

    /**
     * Which slice of [rows] (sorted by seq ascending) to keep, as an index range —
     * or null for no trim. The rows covering [seen] are padded by the margin on the side
     * that did not grow; the side named by [grew] is kept whole. If the slice still exceeds
     * the byte limit, rows are shed from the padded end down to the minimum margin.
     */
    fun keep(
        rows: List<Row>,
        seen: LongRange,
        grew: Grew,
        limits: Limits = Limits(),
    ): IntRange? {
        if (rows.isEmpty()) return null
        val bytes = rows.sumOf { it.bytes.toLong() }
        /**
         * Exceeding either ceiling is enough to consider a trim.
         */
        if (rows.size <= limits.rows && bytes <= limits.bytes) return null
        val first = rows.indexOfFirst { it.seq >= seen.first }
        val last = rows.indexOfLast { it.seq <= seen.last }
        /**
         * No loaded row lies inside [seen], e.g. it falls between two loaded seqs or outside them
         * all, so there is nothing to anchor a trim on.
         */
        if (first < 0 || last < 0 || first > last) return null
        var l = if (grew == Grew.Older) 0 else (first - limits.margin).coerceAtLeast(0)
        /**
         * E.g. 1000 rows, seen at indices 500..520, grew Newer, margin 200: keep 300..999.
         */
        var r = if (grew == Grew.Newer) rows.size - 1 else (last + limits.margin).coerceAtMost(rows.size - 1)
        // Size bound still applies: shed from the padded end, never below the minimum margin.
        var kept = (l..r).sumOf { rows[it].bytes.toLong() }
        while (kept > limits.bytes) {
            // Only the padded end sheds, stopping 40 rows past the seen run by default (e.g. r
            // ends at 560 for last 520), so the slice may still exceed the byte limit.
            if (grew == Grew.Older && r - last > limits.minMargin) { kept -= rows[r].bytes; r-- }
            else if (grew == Grew.Newer && first - l > limits.minMargin) { kept -= rows[l].bytes; l++ }
            else break
        }
        /**
         * A slice covering every row is no trim.
         */
        if (l == 0 && r == rows.size - 1) return null
        return l..r
    }
}
