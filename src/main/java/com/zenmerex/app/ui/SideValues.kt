package com.zenmerex.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Which side-valued rows under a shared column stand over their value.
 */
class SideValues {
    /**
     * Keyed by row key. It is a snapshot map, so rows that read any re-measure when another row
     * flips.
     */
    val under: SnapshotStateMap<Any, Boolean> = mutableStateMapOf()
    /** Whether any row in the group stands over its value. */
    val any: Boolean get() = under.values.any { it }
}
