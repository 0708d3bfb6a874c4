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
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import kotlin.math.abs

// Drag to select: press and slide across the list to select a run of lessons, like a
// file manager.

/** The drag-select engine behind the list's multi-select drag. The caller reports each
 * row's window bounds and the list's bounds, and forwards the drag to start, move and
 * end. */
@Stable
class DragSelect(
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

/*
 * Drag-to-select over a lazy list of keyed rows.
 *
 * Two gesture variants, both over arbitrary item content:
 *  - [dragSelectRow]: a plain slop-drag with the mouse on the *whole row*, for rows whose content has no taps
 *    of its own. Movement under the touch slop is left alone, so the row still gets its tap.
 *  - [dragSelectHandle]: a drag on a selection handle, for rows with tappable content. Any touch on the
 *    handle drives the gesture (a tap calls its `onTap`).
 */

/**
 * Marks this pointer block a *message body*: a press that lands here is recorded in [MessagePresses], and a
 * [dragSelectRow] around it then leaves that press alone. Observes presses on the Initial pass without
 * consuming anything, so the body's own taps and drags are undisturbed.
 */
internal fun Modifier.messageBody(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val e = awaitPointerEvent(PointerEventPass.Initial)
                for (change in e.changes) {
                    // Only new presses are recorded, not held ones.
                    if (change.pressed && !change.previousPressed) MessagePresses.took(change)
                }
            }
        }
    }

@Composable
fun rememberDragSelect(
    list: LazyListState,
    order: () -> List<String>,
    selecting: () -> Set<String>,
    onChange: (Set<String>) -> Unit,
): DragSelect {
    val scope = rememberCoroutineScope()
    // DragSelect is remembered per list only; these states let it call the latest lambdas.
    val orderState = rememberUpdatedState(order)
    val selectingState = rememberUpdatedState(selecting)
    val onChangeState = rememberUpdatedState(onChange)
    return remember(list) {
        DragSelect(list, scope, { orderState.value() }, { selectingState.value() }, { onChangeState.value(it) })
    }
}

/**
 * Tracks the list's position and, while a selection drag is active, follows its pointer over the whole list
 * until it is released.
 */
fun Modifier.dragSelectList(state: DragSelect): Modifier =
    onGloballyPositioned { state.placedList(it) }
        .pointerInput(state) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass reaches the list before its rows, so consuming here keeps
                    // rows and handles from reacting while a drag runs.
                    val e = awaitPointerEvent(PointerEventPass.Initial)
                    // With no tracked pointer, events pass through untouched.
                    val id = state.pointer ?: continue
                    val c = e.changes.firstOrNull { it.id == id } ?: continue
                    // The lift is consumed so a row's clickable does not also read the release as
                    // a tap.
                    if (!c.pressed) {
                        c.consume()
                        state.end()
                        continue
                    }
                    c.consume()
                    // The change's position is local to the list, so it is converted to window y
                    // to match the row and handle starts.
                    state.move(
                        state.listAt?.let { if (it.isAttached) it.localToWindow(c.position).y else null }
                            ?: c.position.y,
                    )
                }
            }
        }

/**
 * Makes [key]'s whole row a slop-drag selection target for mouse presses, without hijacking ordinary taps,
 * for rows whose content has no taps of its own. Only movement past the touch slop with the primary button
 * held starts the selection; a lift or slight wobble before then is left untouched, so the row's own
 * clickable still gets the tap. Presses that started on a [messageBody] are ignored. For rows whose content
 * has taps, use [dragSelectHandle].
 */
fun Modifier.dragSelectRow(state: DragSelect, key: String, enabled: Boolean): Modifier = composed {
    val place = remember { NodePlace() }
    DisposableEffect(state, key) { onDispose { state.gone(key) } }
    return@composed onGloballyPositioned { place.at = it; state.placed(key, it) }
        .then(
            if (!enabled) Modifier
            else Modifier.pointerInput(state, key) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = true)
                    // Only mouse presses drive a row drag.
                    if (down.type == PointerType.Mouse) {
                        // messageBody records presses on the Initial pass, which completes before
                        // this Main-pass down is read.
                        if (MessagePresses.inside(down)) return@awaitEachGesture // a message body owns this press
                        var drag = 0f
                        while (true) {
                            val e = awaitPointerEvent()
                            val ch = e.changes.firstOrNull { it.id == down.id } ?: break
                            if (!ch.pressed || !e.buttons.isPrimaryPressed) break
                            // Only vertical motion counts, and it is signed, so moving +5 then -4
                            // leaves 1.
                            drag += ch.position.y - ch.previousPosition.y
                            if (abs(drag) <= viewConfiguration.touchSlop) continue // small wobble: leave it a tap
                            ch.consume()
                            // The pointer id lets dragSelectList follow this pointer for the rest
                            // of the drag.
                            state.start(key, down.id.value)
                            state.move(place.windowY(ch.position))
                            break
                        }
                    }
                }
            },
        )
}

/**
 * Makes this element a selection handle for [key]: a press on it is consumed, a lift before the touch slop
 * calls [onTap], and vertical movement past the slop starts a selection drag from [key].
 */
fun Modifier.dragSelectHandle(
    state: DragSelect,
    key: String,
    onTap: () -> Unit,
): Modifier = composed {
    val place = remember { NodePlace() }
    val tap by rememberUpdatedState(onTap)
    return@composed onGloballyPositioned { place.at = it }
        .pointerInput(state, key) {
            awaitEachGesture {
                // The handle takes the press even if already consumed, then consumes it, so an
                // enclosing row (which requires unconsumed) never starts its own drag.
                val down = awaitFirstDown(requireUnconsumed = false)
                down.consume()
                var drag = 0f
                while (true) {
                    val e = awaitPointerEvent()
                    val ch = e.changes.firstOrNull { it.id == down.id } ?: break
                    if (!ch.pressed) {
                        // Any lift before the slop counts as a tap, however long the press was
                        // held.
                        tap() // lifted before a slop drag = a tap
                        break
                    }
                    drag += ch.position.y - ch.previousPosition.y
                    ch.consume()
                    if (abs(drag) > viewConfiguration.touchSlop) {
                        state.start(key, down.id.value)
                        state.move(place.windowY(ch.position))
                        break
                    }
                }
            }
        }
}

/**
 * Converts a node-local position to window y, the space the list's own moves use, so a drag starts
 * and continues on one scale. Before the node is placed, or after it detaches, the local y is
 * passed on unchanged.
 */
private fun NodePlace.windowY(local: Offset): Float = at?.let { if (it.isAttached) it.localToWindow(local).y else null } ?: local.y
