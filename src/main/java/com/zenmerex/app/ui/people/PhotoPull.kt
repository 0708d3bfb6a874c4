package com.zenmerex.app.ui.people

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pull-to-open state for the photo sheet, driven through nested scrolling.
 *
 * Scrolling up while the sheet is open closes it; a drag that opened the sheet
 * settles open or shut on release depending on [THRESHOLD]. Over-drag past full
 * open accumulates and sets [full] once it exceeds [FULL_SHARE] of [distance].
 */
@Stable
class PhotoPull(private val scope: CoroutineScope, initial: Float) {
    /** 0 = shut, 1 = fully open. */
    var open by mutableFloatStateOf(initial)
        private set

    /** Drag distance, in pixels, that spans shut to fully open. */
    var distance by mutableFloatStateOf(1f)
    var enabled by mutableStateOf(false)
    var full by mutableStateOf(false)

    private var moving: Job? = null
    private var pulling = false
    private var grows = true
    private var over = 0f

    /**
     * Past halfway open the sheet shuts; at or below halfway, it opens.
     */
    fun toggle() = settle(if (open > 0.5f) 0f else 1f)
    fun close() = settle(0f)

    private fun settle(to: Float) {
        moving?.cancel()
        moving = scope.launch {
            animate(open, to, 0f, spring(0.9f, 380f)) { v, _ -> open = v }
        }
    }

    // Returns the part of the delta the sheet used.
    private fun follow(dy: Float): Float {
        // A drag takes over from any running settle animation.
        moving?.cancel()
        // E.g. distance 400, open 0.5, dy -100 gives 0.25 and uses -100. Clamping at 0 or 1 leaves
        // the rest for the child. The floor of 1 avoids dividing by zero.
        val moved = (open + dy / distance.coerceAtLeast(1f)).coerceIn(0f, 1f)
        val used = (moved - open) * distance
        open = moved
        return used
    }

    val connection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset = when {
            !enabled -> Offset.Zero
            // Downward scrolls, or a shut sheet, leave the whole delta to the child.
            available.y >= 0f || open <= 0f -> Offset.Zero
            // An upward scroll outside a pull closes the sheet and is consumed by it.
            !pulling -> { if (moving?.isActive != true) close(); Offset(0f, available.y) }
            else -> Offset(0f, follow(available.y))
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset = when {
            !enabled || !grows || available.y <= 0f -> Offset.Zero
            // Only direct drags open the sheet; fling momentum does not.
            source != NestedScrollSource.UserInput -> Offset.Zero
            open < 1f -> {
                // Leftover downward drag opens the sheet.
                pulling = true
                Offset(0f, follow(available.y))
            }
            // A drag that opened the sheet stops at full open rather than counting over-drag.
            pulling -> Offset.Zero
            else -> {
                // Past full open, the over-drag accumulates toward [full].
                over += available.y
                // With distance 400, full is set after more than 100px of over-drag.
                if (over > distance * FULL_SHARE) full = true
                Offset(0f, available.y)
            }
        }

        override suspend fun onPreFling(available: Velocity): Velocity {
            // Read before the reset, which runs even on the early return.
            val layer = pulling
            pulling = false
            over = 0f
            if (!enabled || !layer || open <= 0f || open >= 1f) return Velocity.Zero
            settle(if (open > THRESHOLD) 1f else 0f)
            // The release belongs to the sheet this drag moved, so it is consumed.
            return available
        }
    }

    companion object {
        /** Past this fraction open, a release settles the sheet open. */
        const val THRESHOLD = 0.33f

        /** Over-drag past full open, as a fraction of [distance], that sets [full]. */
        const val FULL_SHARE = 0.25f
    }
}
