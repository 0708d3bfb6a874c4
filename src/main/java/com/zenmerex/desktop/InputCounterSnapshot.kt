/*
 * Serializable snapshot of input-counter state, where the counted figure is total minus
 * checkpoint.
 */
package com.zenmerex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class InputCounterSnapshot(
    val enabled: Boolean = false,
    val metric: String = "mouse",
    val showMouse: Boolean = metric == "mouse",
    val showKeyboard: Boolean = metric == "keys",
    val day: String = "",
    val today: InputCounts = InputCounts(),
    val total: InputCounts = InputCounts(),
    val checkpoint: InputCounts = InputCounts(),
    val since: Long = 0L,
    @kotlinx.serialization.Transient val issue: String? = null,
    @kotlinx.serialization.Transient val nativeStatus: String? = null
) {
    val counted: InputCounts get() = total - checkpoint
    val hasVisibleMetrics: Boolean get() = showMouse || showKeyboard
}
