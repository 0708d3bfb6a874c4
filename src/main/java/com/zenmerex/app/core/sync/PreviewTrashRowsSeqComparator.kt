/*
 * Orders raw messages by ascending seq, lowest sequence number first.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

internal class PreviewTrashRowsSeqComparator : Comparator<RawMessage> {
    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(a.seq, b.seq)
}
