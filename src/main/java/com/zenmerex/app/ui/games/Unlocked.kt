/*
 * Holds an unlocked piece set entry, its worn flag and a wear callback.
 */
package com.zenmerex.app.ui.games

class Unlocked(
    val title: String,
    val set: String,
    val draughts: Boolean,
    val worn: Boolean,
    val onWear: () -> Unit,
)
