/*
 * Orders RawMessage items by seq, highest first, because b's seq is passed to compareValues before
 * a's.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage

class PeopleClaimFromSortedByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as RawMessage).seq, (a as RawMessage).seq)
}
