package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Where the rights section is, with a history of earlier places to step back through.
 */
class RightsNavigation(initial: RightsDestination = RightsDestination.Home) {
    var destination by mutableStateOf(initial)

        /**
         * Only open, back and reset change the place, so history stays in step.
         */
        private set

    /** Earlier places, oldest first. */
    private var history: List<RightsDestination> = emptyList()

    /** Opening the place already shown does nothing. */
    fun open(next: RightsDestination) {
        // Skipping the current place keeps history free of back steps that change nothing.
        if (next == destination) return
        history = history + destination
        destination = next
    }

    /** The previous place comes back; false when there is none. */
    fun back(): Boolean {
        // Newest first: back undoes the last open.
        val previous = history.lastOrNull() ?: return false
        destination = previous
        history = history.dropLast(1)
        return true
    }

    /** Returns home and forgets the history. */
    fun reset() {
        history = emptyList()
        destination = RightsDestination.Home
    }
}
