package com.zenmerex.app.core.sync

/** An automation's run history, newest `scheduledAt` first. */
internal class AutomationRunsByScheduledAtDesc<T> : Comparator<HappierClient.AutomationRun> {
    /**
     * Comparing b to a reverses natural order, so the newest run comes first; ties return 0.
     */
    override fun compare(a: HappierClient.AutomationRun, b: HappierClient.AutomationRun): Int =
        compareValues(b.scheduledAt, a.scheduledAt)
}
