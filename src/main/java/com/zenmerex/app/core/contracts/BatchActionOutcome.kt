/*
 * Holds a separate outcome for each batch item.
 */
package com.zenmerex.app.core.contracts

data class BatchActionOutcome<T>(
    val items: Map<BatchItemRef, ActionOutcome<T>>
) {
    /**
     * False when there are no items or any item is not Completed.
     */
    val completed: Boolean get() = items.isNotEmpty() && items.values.all { it is ActionOutcome.Completed }
}
