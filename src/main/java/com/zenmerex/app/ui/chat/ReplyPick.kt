package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The reply cursor as a pure function.
 *
 * Everything here is oriented **newest-first**, so "up" (towards older) means *forward* through this list.
 */
internal object ReplyPick {

    /**
     * @param key identifies the message
     * @param mine whether the local user sent it; skipped when picking a starting message on the way up
     */
    data class Candidate(val key: String, val mine: Boolean)

    sealed interface Step {
        data class Pick(val key: String) : Step

        /** Stepped past the newest candidate — stop replying to anything. */
        data object Clear : Step

        /** Couldn't move. Leave the selection alone. */
        data object Keep : Step
    }

    /**
     * One Ctrl+↑/↓ press.
     *
     * - **Ctrl+↑** moves one message toward older. Starting from nothing it selects the newest message that *isn't* ours,
     *   falling back to the newest of any only when only our own messages are pickable.
     * - **Ctrl+↓** moves one message toward newer. Starting from nothing it leaves the selection alone.
     *
     * Stepping past the newest message clears the selection; stepping past the oldest keeps it.
     */
    fun step(newestFirst: List<Candidate>, current: String?, up: Boolean): Step {
        // A current key that is no longer in the list also gives -1, so it is treated like no
        // selection.
        val at = if (current == null) -1 else newestFirst.indexOfFirst { it.key == current }
        if (at >= 0) {
            // The list is newest-first, so up adds one. For example, index 2 with up gives 3, an
            // older message.
            val to = if (up) at + 1 else at - 1
            return when {
                // This happens only when moving down from index 0, the newest message.
                to < 0 -> Step.Clear
                to > newestFirst.lastIndex -> Step.Keep
                else -> Step.Pick(newestFirst[to].key)
            }
        }
        if (!up) return Step.Keep
        // This prefers the newest message not sent by the local user. An empty list falls through
        // to Keep.
        val mine = newestFirst.firstOrNull { !it.mine } ?: newestFirst.firstOrNull()
        return if (mine == null) Step.Keep else Step.Pick(mine.key)
    }

    /**
     * Whether [e] is a bare Ctrl+↑ / Ctrl+↓: **down only**, and only a *pure* Ctrl chord.
     *
     * @return true for Up, false for Down, null for everything else — including Up/Down with any other modifier held.
     */
    fun direction(e: KeyEvent): Boolean? {
        // Only key-down counts, so a press and its release are not handled twice.
        if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) return null
        if (e.isShiftPressed || e.isAltPressed || e.isMetaPressed) return null
        return when (e.key) {
            Key.DirectionUp -> true
            Key.DirectionDown -> false
            else -> null
        }
    }
}
