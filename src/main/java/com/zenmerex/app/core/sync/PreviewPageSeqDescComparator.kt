/*
 * Orders raw messages by descending seq by swapping the compared arguments.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

internal class PreviewPageSeqDescComparator : Comparator<RawMessage> {
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(b.seq, a.seq)
}
