package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import kotlin.comparisons.compareValues

/**
 * Orders raw messages by ascending transcript sequence number.
 */
class RawMessageSeqComparator : Comparator<RawMessage> {
    /**
     * Equal seq values compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: RawMessage, b: RawMessage) = compareValues(a.seq, b.seq)
}
