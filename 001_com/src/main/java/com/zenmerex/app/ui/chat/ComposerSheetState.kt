package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The composer's swipe-up sheet: its height and the two flags that shape it.
 */
@Stable
class ComposerSheetState(private val scope: CoroutineScope) {

    /**
     * heightPx is drawn only while raised and not open.
     */
    var restPx by mutableIntStateOf(0)
    var heightPx by mutableFloatStateOf(0f)
    var raised by mutableStateOf(false)
    var open by mutableStateOf(false)

    private var settle: Job? = null

    /**
     * Springs [heightPx] toward [target] and then calls [done]. A settle already in flight is
     * cancelled first.
     */
    private fun animateTo(target: Float, done: () -> Unit) {
        settle?.cancel()
        settle = scope.launch {
            animate(heightPx, target, animationSpec = spring(stiffness = 500f)) { value, _ ->
                heightPx = value
            }
            // A cancelled settle stops inside animate, so done is skipped and the flags stay as
            // lift left them.
            done()
        }
    }

    /** Raises the sheet at [restPx] if it is down; an open sheet is set back to [fullPx] and no longer open. */
    private fun lift(fullPx: Float) {
        if (!raised) {
            heightPx = restPx.toFloat()
            raised = true
        }
        // Leaving open starts heightPx at full, so dragging continues from full height instead of
        // a stale value.
        if (open) {
            heightPx = fullPx
            open = false
        }
    }

    /**
     * Grows the sheet with the finger: cancels any settle, lifts it, and moves its height
     * against [delta], kept between [restPx] and [fullPx].
     */
    fun drag(delta: Float, fullPx: Float) {
        settle?.cancel()
        lift(fullPx)
        // Upward drags give a negative delta and grow the sheet. With rest 200, height 300 and
        // delta -50, the height becomes 350, capped at fullPx.
        heightPx = (heightPx - delta).coerceIn(restPx.toFloat(), fullPx)
    }

    /** Commits on release: an upward fling past 900 or a height over halfway to full expands it, otherwise it collapses. */
    fun release(velocity: Float, fullPx: Float) {
        // With rest 200 and full 1000, a velocity of 0 expands only above 600. A velocity of -1000
        // always expands and +1000 always collapses.
        val upward = velocity < -900f ||
            (velocity < 900f && heightPx > (restPx + fullPx) / 2f)
        if (upward) expand(fullPx) else collapse()
    }

    /** Springs the sheet up to [fullPx] and sets [open] once the spring lands. */
    fun expand(fullPx: Float) {
        lift(fullPx)
        animateTo(fullPx) { open = true }
    }

    /** Springs a raised sheet back to [restPx] and lowers it once the spring lands. */
    fun collapse() {
        if (!raised) return
        // Cleared before the spring starts, so the layout moves from fill to heightPx during the
        // animation.
        if (open) open = false
        animateTo(restPx.toFloat()) { raised = false }
    }

    @Composable
    fun heightModifier(top: Dp): Modifier =
        when {
            !raised -> Modifier
            // Open: fills the height below [top].
            open -> Modifier.padding(top = top).fillMaxHeight()
            else -> Modifier.height(with(LocalDensity.current) { heightPx.toDp() })
        }
}
