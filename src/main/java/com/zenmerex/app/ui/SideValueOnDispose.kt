/*
 * Effect disposal result that removes its key from the group's under map.
 */
package com.zenmerex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap

class SideValueOnDispose(private val group: SideValues, private val key: Any?) : DisposableEffectResult {
    /**
     * The unchecked cast assumes under is a SnapshotStateMap, whose removal notifies snapshot
     * readers.
     */
    @Suppress("UNCHECKED_CAST") override fun dispose() { (group.under as SnapshotStateMap<Any?, Any?>).remove(key) }
}
