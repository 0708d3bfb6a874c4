/*
 * Compares generic elements as RawMessage values and orders them by ascending seq.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage

/** Orders messages ascending by [RawMessage.seq]. */
class MemberCardsSeqComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        // Any element that is not a RawMessage fails this cast with ClassCastException.
        val x = a as RawMessage
        val y = b as RawMessage
        return compareValues(x.seq, y.seq)
    }
}
