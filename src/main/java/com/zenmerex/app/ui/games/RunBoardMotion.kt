/*
 * Animates the move between the previously shown position and the new one by driving st.clock
 * across a MoveMotion. Changes that cannot be tied to one half-move only set st.shownAt, with no
 * animation.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.Replay
import kotlinx.coroutines.delay

/** Эффект, который анимирует ход на доске при смене показанной позиции
 *  (см. [rememberBoardMotion]).
 */
internal suspend fun runBoardMotion(
    st: BoardMotion,
    stepping: MutableState<Boolean>,
    viewAt: Int?,
    id: String,
    live: Int,
    first: MutableState<Boolean>,
    at: Int,
    r: Replay,
    view: GameView,
    reduced: Boolean,
) {
    val from = st.shownAt
    // A call made during history stepping, or right after it, plays faster, because speed 0.75
    // shortens the tween.
    val jump = stepping.value || viewAt != null
    stepping.value = viewAt != null
    if (viewAt == null) GameSeen.note(id, live)
    val settle = first.value
    first.value = false
    val back = at == from - 1
    // Example: with from=4, at=5 plays half-move 4 and at=3 plays half-move 3 backwards. While
    // live, at=9 plays half-move 8; at=9 with viewAt set just snaps.
    val startHalf = when {
        at == from + 1 -> from
        back -> at
        at <= from + 1 || viewAt != null -> {
            st.motion = null
            st.shownAt = at
            return
        }
        else -> at - 1
    }
    val m = r.played.getOrNull(startHalf) ?: run {
        st.motion = null
        st.shownAt = at
        return
    }
    // When the target position is the live one and the game ended in checkmate, the check falls
    // back to r.last.check.
    val mid = r.positions[startHalf + 1].check
        ?: if (startHalf + 1 == live && view.end?.reason == "checkmate") {
            r.last.check
        } else {
            null
        }
    val mm = MoveMotion.of(
        r.positions[startHalf].board,
        r.positions[startHalf + 1].board,
        m,
        view.draughts,
        mid,
        reduced,
    )
    val speed = if (jump) 0.75f else 1f
    st.clock.snapTo(if (back) mm.total.toFloat() else 0f)
    st.motion = mm
    st.shownAt = at
    /* При первом показе — короткая пауза перед анимацией. */
    if (settle) delay(250L)
    st.clock.animateTo(
        if (back) 0f else mm.total.toFloat(),
        tween((mm.total * speed).toInt(), easing = LinearEasing),
    )
    st.motion = null
}
