package com.zenmerex.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drag state for reordering a list of rows keyed by [K]. Offsets and drop
 * slots are measured against [shown] using the row [sizes] and [gap].
 */
@Stable
class ReorderState<K>(
    private val scope: CoroutineScope,
    val horizontal: Boolean,
    private val gap: Float,
    onMove: (List<K>) -> Unit,
) {
    /**
     * Held as a var so a newer callback can replace it without rebuilding the drag state.
     */
    internal var onMove by mutableStateOf(onMove)

    internal val sizes = mutableStateMapOf<K, Float>()
    internal val across = mutableStateMapOf<K, Float>()
    var dragged by mutableStateOf<K?>(null)
        private set

    /** Distance [dragged] has travelled from where it was picked up. */
    var delta by mutableFloatStateOf(0f)
        private set

    /** Across-axis band of each row, used to tell whether the pointer has left the dragged row. */
    internal val bands = mutableStateMapOf<K, ClosedFloatingPointRange<Float>>()

    /** Across-axis position of each row's handle. */
    internal val handles = mutableStateMapOf<K, Float>()

    /**
     * Null until pointer() reports a position; while null, outside stays false.
     */
    private var pointerAcross by mutableStateOf<Float?>(null)

    /** The row sliding back into place after a drop or cancel, if any. */
    var settling by mutableStateOf<K?>(null)
        private set

    private var settleFrom by mutableFloatStateOf(0f)
    /**
     * Starts at 1 so any settle offset reads as already finished.
     */
    private var settleProgress by mutableFloatStateOf(1f)
    private var settleJob: Job? = null

    /** The order last shown, against which drags are measured. */
    internal var shown: List<K> = emptyList()

    /**
     * The order from the last drop, shown until the parent's list changes
     * away from [pendingOver].
     */
    private var pending: List<K>? = null

    /** The list the drop was made from; any other given list clears [pending]. */
    private var pendingOver: List<K>? = null
        private set

    /** Focus requested when a drag starts. */
    val focus = FocusRequester()

    /**
     * True while the pointer has left the dragged row's band; the drop slot
     * then stays at the row's own index.
     */
    val outside: Boolean
        get() = dragged?.let { k -> pointerAcross?.let { it !in (bands[k] ?: return false) } } ?: false

    /**
     * The list to show: the order from the last drop while [given] is still
     * the list that drop was made from and holds the same rows, otherwise
     * [given].
     */
    fun order(given: List<K>): List<K> {
        val from = pending
        if (from != null && given != pendingOver) {
            pending = null
            pendingOver = null
        }
        // Uses from, captured before the clear, but only while pending survives; the set
        // comparison ignores order, so a list that gained or lost rows shows as given.
        val shown = if (pending != null && from!!.toSet() == given.toSet()) from else given
        this.shown = shown
        return shown
    }

    /**
     * Rows not yet measured count as zero size.
     */
    private fun sizesNow(): List<Float> = shown.map { sizes[it] ?: 0f }

    /**
     * The drop slot for the dragged row, or null while nothing is being
     * dragged. While the pointer is [outside] the row, it is the row's own
     * index.
     */
    fun target(): Int? {
        val k = dragged ?: return null
        return if (outside) shown.indexOf(k) else Reorder.target(sizesNow(), gap, shown.indexOf(k), delta)
    }

    /** How far [key] is pushed to make room for the drop slot. */
    fun offsetOf(key: K): Float = when (key) {
        dragged ->
            delta
        settling ->
            settleFrom * (1f - settleProgress)
        else -> dragged?.let { k ->
            Reorder.shift(sizesNow(), gap, shown.indexOf(k), target() ?: return 0f, shown.indexOf(key))
        } ?: 0f
    }

    /**
     * [inHandle] is where the pointer sits on the handle; added to the
     * handle's position in [handles] it gives the pointer's across position.
     */
    fun pointer(key: K, inHandle: Float) {
        (handles[key] ?: return).let { pointerAcross = it + inHandle }
    }

    fun start(key: K) {
        settleJob?.cancel()
        settling = null
        dragged = key
        delta = 0f
        pointerAcross = null
        // requestFocus throws when the requester is not attached to a focusable node, so failure
        // is ignored here.
        runCatching { focus.requestFocus() }
    }

    /**
     * Clamped to the dragged row's own slots: the tile stops where a move
     * would stop anyway.
     */
    fun drag(along: Float, across: Float) {
        val k = dragged ?: return
        val i = shown.indexOf(k)
        // The dragged row may no longer be in the list; with no slot to
        // clamp against, the tile just follows the pointer.
        val n = sizesNow()
        delta = when {
            i < 0 -> delta + along
            else -> (delta + along).coerceIn(Reorder.slot(n, gap, i, 0), Reorder.slot(n, gap, i, n.lastIndex))
        }
    }

    fun end() {
        val k = dragged ?: return
        val i = shown.indexOf(k)
        val t = target() ?: i
        // A dragged row that is gone from the list, or dropped on its own slot, just slides back.
        if (i >= 0 && t != i) {
            val next = Reorder.moved(shown, i, t)
            // The parent still holds the pre-drop list until it applies onMove, so that list keeps
            // pending in force.
            pendingOver = shown
            pending = next
            // The slot is measured against the old order, so shown must change only after this.
            // E.g. delta 130 with slot 120 leaves the tile starting 10 past its new place.
            settle(k, delta - Reorder.slot(sizesNow(), gap, i, t))
            shown = next
            onMove(next)
        } else {
            settle(k, delta)
        }
    }

    /** Ends a drag without moving anything; the dragged row slides back to its slot. */
    fun cancel() {
        val k = dragged ?: return
        settle(k, delta)
    }

    /**
     * Slides [key] back to its slot instead of cutting to it. [from] is the
     * offset the tile starts from.
     */
    private fun settle(key: K, from: Float) {
        dragged = null
        delta = 0f
        pointerAcross = null
        settling = key
        settleFrom = from
        settleProgress = 0f
        // Without this cancel, the earlier job's closing line would clear the new settling key
        // early.
        settleJob?.cancel()
        settleJob = scope.launch {
            // From 40, progress 0.5 leaves the tile 20 from its slot.
            animate(0f, 1f, animationSpec = tween(180, easing = FastOutSlowInEasing)) { value, _ ->
                settleProgress = value
            }
            settling = null
        }
    }
}
