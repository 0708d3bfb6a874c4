package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Calls the same stepBack, with the same state, as ShellCommand.Back in ShellCommandCollector, so
 * both routes move the same back and forward lists. As a () -> Unit, it can be passed wherever a
 * plain callback is expected.
 */
@Suppress("LongParameterList")
/**
 * Step the shell back one place.
 * @param past Back history.
 * @param ahead Forward history.
 * @param here Where the app is.
 * @param travelling Whether a move is replaying history.
 * @param railPlace Where the rail last was.
 * @param screen The visible screen.
 * @param currentKey The visible chat's session id.
 * @param space The visible app.
 * @param peopleKey The person pushed in People.
 * @param assistantKey The assistant that shows in Assistants.
 */
class StepBackAction(
    private val past: SnapshotStateList<Place>,
    private val ahead: SnapshotStateList<Place>,
    private val here: MutableState<Place>,
    private val travelling: MutableState<Boolean>,
    private val railPlace: MutableState<String>,
    private val screen: MutableState<Screen>,
    private val currentKey: MutableState<String?>,
    private val space: MutableState<Space>,
    private val peopleKey: MutableState<String?>,
    private val assistantKey: MutableState<String?>,
) : () -> Unit {
    /** Go back one place in the shell history. */
    override fun invoke() =
        stepBack(past, ahead, here, travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey)
}
