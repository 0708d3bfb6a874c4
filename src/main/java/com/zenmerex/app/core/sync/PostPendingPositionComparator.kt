/*
 * Orders pending items by ascending position, for use with sorting and sorted collections.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.PendingItem

internal class PostPendingPositionComparator : Comparator<PendingItem> {
    override fun compare(a: PendingItem, b: PendingItem): Int = compareValues(a.position, b.position)
}
