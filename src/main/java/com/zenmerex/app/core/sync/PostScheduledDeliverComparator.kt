/*
 * Orders scheduled items by ascending deliverAt, so the earliest delivery comes first.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.ScheduledItem

internal class PostScheduledDeliverComparator : Comparator<ScheduledItem> {
    override fun compare(a: ScheduledItem, b: ScheduledItem): Int = compareValues(a.deliverAt, b.deliverAt)
}
