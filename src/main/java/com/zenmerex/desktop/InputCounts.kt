/*
 * Serializable mouse and key tallies that add and subtract field by field, each defaulting to
 * zero.
 */
package com.zenmerex.desktop

import kotlinx.serialization.Serializable

@Serializable
data class InputCounts(
    val mouse: Long = 0,
    val keys: Long = 0,
) {
    operator fun plus(other: InputCounts) = InputCounts(mouse + other.mouse, keys + other.keys)
    /**
     * A larger other yields negative counts, since nothing clamps at zero.
     */
    operator fun minus(other: InputCounts) = InputCounts(mouse - other.mouse, keys - other.keys)
}
