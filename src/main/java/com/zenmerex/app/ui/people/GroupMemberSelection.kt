/*
 * Keeps the selection fields in Compose snapshot state, so readers recompose when any field is
 * reassigned.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Member-search and selection UI state. */
internal class GroupMemberSelection(initial: List<String>) {
    /**
     * Starts as the constructor list; replacing the whole list is what notifies readers.
     */
    var ids by mutableStateOf(initial)
    var assistants by mutableStateOf<Map<String, OwnPick>>(emptyMap())
    var query by mutableStateOf("")
    val scroll = LazyListState()
    /**
     * Starts at scroll offset zero.
     */
    val chipScroll = ScrollState(0)
}
