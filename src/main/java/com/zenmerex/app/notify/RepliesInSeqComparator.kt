/*
 * Orders raw messages ascending by seq through compareValues, so smaller seq values sort first.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage

// Replies in seq order.
internal class RepliesInSeqComparator : Comparator<RawMessage> {
    override fun compare(a: RawMessage, b: RawMessage): Int =
        compareValues(a.seq, b.seq)
}
