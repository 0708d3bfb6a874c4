package com.zenmerex.app.core.model

/** Newest first by seq. */
class SeqDescendingComparator : Comparator<RawMessage> {
    /**
     * The arguments are swapped, so the larger seq sorts first.
     */
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(b.seq, a.seq)
}
