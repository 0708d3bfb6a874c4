/*
 * Holds the games place stack, a back callback and two ask states, and runs back with them
 * whenever this function object is invoked.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Being private and top-level, this class can be used only inside this file.
 */
private class BackRef6(
    private val stack: SnapshotStateList<GamesPlace>,
    private val onBack: () -> Unit,
    private val resumeDelegate: MutableState<NewGameAsk?>,
    private val newGameDelegate: MutableState<NewGameAsk?>,
) : () -> Unit {
    override fun invoke() {
        back(stack, onBack, resumeDelegate, newGameDelegate)
    }
}
