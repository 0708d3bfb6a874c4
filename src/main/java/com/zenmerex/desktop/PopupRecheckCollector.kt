/*
 * Rechecks the corner popups on every emitted Int, whatever its value.
 */
package com.zenmerex.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class PopupRecheckCollector(private val popups: CornerPopups) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        popups.recheck()
    }
}
