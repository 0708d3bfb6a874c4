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
 * The composer sheet's rendered states as one value: the resting height
 * [restPx] and the animated grown [heightPx], plus the two booleans that say
 * which rendering applies.
 */
@Stable
class ComposerSheetState(private val scope: CoroutineScope) {
    /** The compact resting height. */
    var restPx by mutableIntStateOf(0)

    /** Animated grown height; only used while [raised]. */
    var heightPx by mutableFloatStateOf(0f)

    /** True while the sheet is above the compact resting row. */
    var raised by mutableStateOf(false)

    /** Fully expanded: top padding, then fill the available height. */
    var open by mutableStateOf(false)

    /**
     * The running height animation, kept so a new animation or a drag can cancel it. Cancelling
     * also skips its pending done(), so a stale callback never flips raised or open.
     */
    private var settle: Job? = null

    private fun animateTo(target: Float, done: () -> Unit) {
        settle?.cancel()
        settle = scope.launch {
            animate(heightPx, target, animationSpec = spring(stiffness = 500f)) { v, _ -> heightPx = v }
            done()
        }
    }

    private fun lift(fullPx: Float) {
        // From rest, heightPx starts at restPx so the first raised frame stays where the compact
        // row was.
        if (!raised) { heightPx = restPx.toFloat(); raised = true }
        // The open rendering ignores heightPx, so it is reset to fullPx before leaving open.
        if (open) { heightPx = fullPx; open = false }
    }

    /** A finger drag on the top edge, [delta] pixels (upward negative), clamped between rest and [fullPx]. */
    fun drag(delta: Float, fullPx: Float) {
        settle?.cancel()
        lift(fullPx)
        // Upward deltas are negative, so subtracting grows the sheet: rest 100, full 800, height
        // 300, delta -50 gives 350.
        heightPx = (heightPx - delta).coerceIn(restPx.toFloat(), fullPx)
    }

    /** Settle a drag by [velocity] (px/s, upward negative): expand or collapse. */
    fun release(velocity: Float, fullPx: Float) {
        // A fling faster than 900 px/s decides the direction on its own. Slower releases go up
        // past the midpoint: rest 100, full 800 means above 450.
        val up = velocity < -900f || (velocity < 900f && heightPx > (restPx + fullPx) / 2f)
        if (up) expand(fullPx) else collapse()
    }

    /** Animate up to [fullPx], then mark the sheet open. */
    fun expand(fullPx: Float) {
        lift(fullPx)
        animateTo(fullPx) { open = true }
    }

    /** Animate back to the rest row. */
    fun collapse() {
        if (!raised) return
        if (open) open = false
        // raised clears only once the sheet is back at rest, so the animated height shows until
        // then.
        animateTo(restPx.toFloat()) { raised = false }
    }

    /**
     * The root box's height: nothing at rest, padded by [top] and filling the
     * height while open, the animated height in between.
     */
    @Composable
    fun heightModifier(top: Dp): Modifier {
        return when {
            !raised -> Modifier
            open -> Modifier.padding(top = top).fillMaxHeight()
            else -> with(LocalDensity.current) { Modifier.height(heightPx.toDp()) }
        }
    }
}
