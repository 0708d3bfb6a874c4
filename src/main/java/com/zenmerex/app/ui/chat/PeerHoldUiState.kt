/*
 * Keeps two Compose snapshot maps keyed by string, so composables reading them recompose when
 * entries change.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

class PeerHoldUiState {
    val busy: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    val status: SnapshotStateMap<String, Pair<String, Boolean>> = mutableStateMapOf()
}
