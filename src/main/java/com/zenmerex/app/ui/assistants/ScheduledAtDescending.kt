/*
 * Sorts run pairs with the latest scheduledAt first, and the first element of each pair is
 * ignored.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Newest scheduled run first (descending by date). */
private class ScheduledAtDescending<T> :
    Comparator<Pair<T, HappierClient.AutomationRun>> {
    /**
     * Swapping b and a reverses the natural order: if a is at 5 and b is at 3, compareValues(3, 5)
     * is below zero, so a comes first.
     */
    override fun compare(
        a: Pair<T, HappierClient.AutomationRun>,
        b: Pair<T, HappierClient.AutomationRun>,
    ): Int = compareValues(b.second.scheduledAt, a.second.scheduledAt)
}
