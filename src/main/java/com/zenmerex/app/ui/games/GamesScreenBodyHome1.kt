/*
 * Binds the navigation stack into a no-argument callback that runs the screen's home handler.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.snapshots.SnapshotStateList

private class GamesScreenBodyHome1(
    private val stack: SnapshotStateList<GamesPlace>,
) : () -> Unit {
    override fun invoke() = gamesScreenBodyHome(stack)
}
