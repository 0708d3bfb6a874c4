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
 * Hand-driven height for the composer's sheet: the drag and its spring settle kept as one
 * piece of state, so collapsing is one call.
 *
 * `heightPx` is a float state because the spring writes it on every frame and an `Int`
 * would truncate the fraction on each write.
 */
@Stable
internal class ComposerSheetState(private val scope: CoroutineScope) {
    /** Resting height of the sheet. */
    var restPx by mutableIntStateOf(0)

    /** The sheet's live height. Floats are deliberate — see the class comment. */
    var heightPx by mutableFloatStateOf(0f)

    /** The sheet has overlaid the input at all (as opposed to resting in place). */
    var raised by mutableStateOf(false)

    /** The sheet is at full rise. */
    var open by mutableStateOf(false)

    /** The in-flight settle — a new gesture owns the height, so it has to be cancellable. */
    private var settle: Job? = null

    private fun animateTo(target: Float, done: () -> Unit) {
        settle?.cancel()
        settle = scope.launch {
            animate(heightPx, target, animationSpec = spring(stiffness = 500f)) { value, _ ->
                heightPx = value
            }
            // Skipped when a drag or another settle cancels this job, so raised and open keep
            // whatever that caller set.
            done()
        }
    }

    /** Lifts the sheet off resting at its resting height. */
    private fun lift(fullPx: Float) {
        // Seed the height before raising, so the first overlaid frame is drawn at rest height
        // rather than a stale value.
        if (!raised) { heightPx = restPx.toFloat(); raised = true }
        // A drag out of full rise continues from the full height.
        if (open) { heightPx = fullPx; open = false }
    }

    /** A pull up the strip, clamped between resting and full height. */
    fun drag(delta: Float, fullPx: Float) {
        // Stop the spring first, or its next frame would overwrite the dragged height.
        settle?.cancel()
        lift(fullPx)
        heightPx = (heightPx - delta).coerceIn(restPx.toFloat(), fullPx)
    }

    /**
     * Settle by where the release velocity is pointing — fling past it either way, else take
     * whichever notch it was nearest.
     */
    fun release(velocity: Float, fullPx: Float) {
        // Negative velocity is upward, since drag subtracts delta from the height. Past 900 either
        // way the fling decides; otherwise the midpoint does, e.g. rest 200 and full 800 give 500,
        // so a slow release at 520 expands.
        val up = velocity < -900f || (velocity < 900f && heightPx > (restPx + fullPx) / 2f)
        if (up) expand(fullPx) else collapse()
    }

    fun expand(fullPx: Float) {
        lift(fullPx); animateTo(fullPx) { open = true }
    }

    /** Settles back to the resting height and drops the overlay once there. */
    fun collapse() {
        if (!raised) return
        // Cleared before the settle so heightModifier follows heightPx down instead of staying at
        // fillMaxHeight.
        if (open) open = false
        animateTo(restPx.toFloat()) { raised = false }
    }

    /** Modifier for the sheet's own row. */
    @Composable
    fun heightModifier(top: Dp): Modifier = when {
        !raised -> Modifier
        open -> Modifier.padding(top = top).fillMaxHeight()
        else -> Modifier.height(with(LocalDensity.current) { heightPx.toDp() })
    }
}
