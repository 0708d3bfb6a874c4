/*
 * Semantics block that adds a selected state description to an item when its id matches the id of
 * the item held by the given NowState.
 */
package com.zenmerex.app.ui.media

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem

internal class SelectedStateSemantics(
    private val item: PlayItem,
    private val state: NowState,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        val state = this@SelectedStateSemantics.state
        // When the ids differ, nothing is written. For example, ids 5 and 7 leave this node
        // without a state description.
        if (item.id == state.item.id) {
            semantics.stateDescription = "Выбрано"
        }
    }
}
