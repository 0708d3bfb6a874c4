package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Drag to select: press and slide across the list to select a run of lessons, like a
// file manager.

/** The drag-select engine behind the list's multi-select drag. The caller reports each
 * row's window bounds and the list's bounds, and forwards the drag to start, move and
 * end. */
@Stable
internal class DragSelect(
    private val list: LazyListState,
    private val scope: CoroutineScope,
    /** The lessons on screen, earliest-first — so a sweep selects the rows between its
     * first row and its last in reading order. */
    private val order: () -> List<String>,
    /** The selection on screen right now, read when a drag starts. */
    private val selecting: () -> Set<String>,
    private val onChange: (Set<String>) -> Unit,
) {
    private val rows = HashMap<String, Rect>()
    private var listBounds: Rect? = null
    internal var listAt: LayoutCoordinates? = null
    /** The pointer driving the current sweep, or null when none is running. */
    internal var pointer: PointerId? = null

    private var anchor: String? = null
    private var base: Set<String> = emptySet()
    private var adding: Boolean = true
    private var scroller: Job? = null
    private var lastY = 0f

    internal fun placedList(c: LayoutCoordinates) {
        listAt = c
        listBounds = c.boundsInWindow()
    }

    internal fun placed(key: String, c: LayoutCoordinates) { rows[key] = c.boundsInWindow() }
    internal fun gone(key: String) { rows.remove(key) }

    /** The drag on [key]: toggle that row and carry its direction — a sweep from an
     * unselected row selects, a sweep from a selected row deselects. `by` is the drag
     * pointer id. */
    internal fun start(key: String, by: Long) {
        pointer = PointerId(by)
        val now = selecting() ?: emptySet()
        anchor = key
        base = now
        // The direction is fixed here for the whole sweep.
        adding = key !in now
        onChange(if (adding) now + key else now - key)
    }

    /** The finger at [windowY]: select the rows between the anchor and that finger,
     * over the base it started from — a reversal back to the anchor restores what it
     * swept — then scroll when the finger holds an edge. */
    internal fun move(windowY: Float) {
        lastY = windowY
        val start = anchor ?: return
        // Rows are hit-tested by window bounds, half-open so a shared edge belongs to one row; a
        // finger over no placed row keeps the last selection.
        val at = rows.entries.firstOrNull { (_, r) -> windowY >= r.top && windowY < r.bottom }?.key ?: return
        val order = order()
        val i = order.indexOf(start); val j = order.indexOf(at)
        if (i < 0 || j < 0) return // anchor or row is not in the current order
        // Inclusive of both ends in either direction: anchor at 5 and finger at 2 sweep indices 2
        // to 5, four rows.
        val swept = order.subList(min(i, j), max(i, j) + 1).toSet()
        // Built from base each time, not from the last result, so a sweep that shrinks back toward
        // the anchor restores the rows it had swept.
        onChange(if (adding) base + swept else base - swept)
        edge()
    }

    /** Scroll the list while the finger holds the top or bottom edge. After each
     * scrolled step the selection is re-walked from lastY through move. */
    private fun edge() {
        val b = listBounds ?: return
        // 24 px every 16 ms is about 1500 px a second.
        val band = 56f
        val speed = when {
            lastY < b.top + band -> 1
            lastY > b.bottom - band -> -1
            else -> 0
        }
        if (speed == 0) { scroller?.cancel(); scroller = null; return }
        // Only one scroll loop runs; it reads lastY on each tick, so later moves steer it.
        if (scroller?.isActive == true) return
        scroller = scope.launch {
            while (isActive) {
                val s = when {
                    lastY < b.top + band -> 1
                    lastY > b.bottom - band -> -1
                    else -> 0
                }
                if (s == 0 || anchor == null) break
                // scrollBy returns what it consumed, so zero means the list can go no further.
                if (list.scrollBy(s * 24f) == 0f) break // the end of the list
                delay(16)
                // The rows moved under a still finger, so the selection is re-walked; edge() sees
                // this loop active and returns.
                move(lastY)
            }
        }
    }

    internal fun end() {
        // A null anchor makes move() a no-op and stops the scroll loop.
        anchor = null
        pointer = null
        scroller?.cancel(); scroller = null
    }
}
