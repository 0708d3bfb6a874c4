/*
 * Keeps the latest seen time per member.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class SeenByUpdater(
    private val seenByRows: SnapshotStateMap<String, Long>,
) : (String, Long) -> Unit {
    override fun invoke(memberID: String, at: Long) {
        // A missing member counts as 0, so a time of 0 or less is never stored. An older or equal
        // time never replaces a newer one.
        if ((seenByRows[memberID] ?: 0L) < at) {
            seenByRows[memberID] = at
        }
    }
}
