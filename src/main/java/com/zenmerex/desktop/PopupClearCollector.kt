/*
 * Clears the corner popups when true is emitted, and leaves them untouched on false.
 */
package com.zenmerex.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class PopupClearCollector(private val popups: CornerPopups) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) popups.clear()
    }
}
