/*
 * Orders raw messages by their seq values in ascending order.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.RawMessage

class RawMessageSeqComparator : Comparator<RawMessage> {

    override fun compare(a: RawMessage, b: RawMessage): Int = compareValues(a.seq, b.seq)

}
