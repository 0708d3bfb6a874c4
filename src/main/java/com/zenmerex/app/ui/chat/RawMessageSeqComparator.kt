/*
 * Comparator that sorts raw messages by their seq value.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.RawMessage

/** Orders raw messages by ascending `seq`. */
private class RawMessageSeqComparator : Comparator<RawMessage> {
    /**
     * compareValues gives a negative result when a.seq is smaller, so lower seq sorts first.
     */
    override fun compare(
        a: com.zenmerex.app.core.model.RawMessage,
        b: com.zenmerex.app.core.model.RawMessage,
    ) = compareValues(a.seq, b.seq)
}
