/*
 * Orders messages oldest-first by ascending seq value.
 */
package com.zenmerex.app.core.model

/** Oldest-first by seq. */
class SeqAscendingComparator : Comparator<RawMessage> {
    /**
     * Equal seq values compare as zero, so stable sorts keep their input order.
     */
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(a.seq, b.seq)
}
