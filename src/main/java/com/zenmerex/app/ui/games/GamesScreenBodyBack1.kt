/*
 * Binds the navigation stack, the outer back action and the resume and new-game holders into a
 * no-argument back callback.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Forwards to the screen's back handler. */
private class GamesScreenBodyBack1(
    private val stack: SnapshotStateList<GamesPlace>,
    private val onBack: () -> Unit,
    private val resume: MutableState<NewGameAsk?>,
    private val newGame: MutableState<NewGameAsk?>,
) : () -> Unit {
    /**
     * Holds no state of its own, so each press reruns the handler.
     */
    override fun invoke() = gamesScreenBodyBack(
        stack, onBack, resume, newGame,
    )
}
