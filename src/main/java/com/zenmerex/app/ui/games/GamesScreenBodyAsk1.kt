/*
 * Binds the screen's new-game holder, client, scope, navigation stack and failure holder into a
 * one-argument callback that takes a NewGameAsk.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Forwards a new-game ask to the screen's handler. */
private class GamesScreenBodyAsk1(
    private val newGame: MutableState<NewGameAsk?>,
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val stack: SnapshotStateList<GamesPlace>,
    private val failed: MutableState<Pair<String, String>?>,
) : (NewGameAsk) -> Unit {
    /**
     * Every call hands the same captured holders to the handler, and only the incoming ask changes
     * between calls.
     */
    override fun invoke(ask: NewGameAsk) = gamesScreenBodyAsk(
        newGame, client, scope, stack, failed, ask,
    )
}
