/*
 * Holds the shared media screen's Compose-observable state: the tab, query, format filter and
 * search flag, plus one list state per tab and one for the profile list.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.model.SharedMediaTab

class SharedMediaViewState {
    var tab by mutableStateOf(SharedMediaTab.Media)
    var query by mutableStateOf("")
    var format by mutableStateOf("")
    var searching by mutableStateOf(false)
    /**
     * Each tab gets its own list state, built once when this object is created.
     */
    val positions = SharedMediaTab.entries.associateWith { LazyListState() }
    val profileList = LazyListState()

    // The format filter only applies on the Files tab.
    val effectiveFormat: String get() = format.takeIf { tab == SharedMediaTab.Files }.orEmpty()

    val filtering: Boolean get() = query.isNotBlank() || effectiveFormat.isNotBlank()

    suspend fun show(kind: SharedMediaTab, profile: Boolean) {
        if (kind == tab) return
        tab = kind
        // In profile mode, a list at index 1 or beyond jumps back to item 1, so index 5 becomes 1
        // and index 0 stays.
        if (profile && profileList.firstVisibleItemIndex >= 1) profileList.scrollToItem(1)
    }
}
