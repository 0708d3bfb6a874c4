/*
 * Supports drag-to-reorder for a row or column of keyed items. Reorder holds pure size arithmetic.
 * reorderItem records each item's measured size and cross-axis band into a ReorderState and draws
 * the item lifted, following the drag, or animated aside. reorderHandle turns a press that passes
 * the slop into start, drag and pointer calls, then end on release or cancel when the pointer
 * vanishes. reorderKeys lets Escape cancel an active drag.
 */
package com.zenmerex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * 拖拽排序的纯计算逻辑。
 * 约定 sizes[i] 为第 i 项行高,gap 为行间距(px)。
 */
object Reorder {
    /**
     * Same millisecond duration as the literal used by animatedShift's tween.
     */
    const val MS = 180

    /** 被拖项 [from] 越过了哪一项:按位移 [delta] 的过半判定,返回目标下标。 */
    fun target(sizes: List<Float>, gap: Float, from: Int, delta: Float): Int {
        // An out-of-range source yields no movement.
        if (from !in sizes.indices) return from
        var t = from
        if (delta > 0) {
            var d = delta
            while (t + 1 < sizes.size && d > sizes[t + 1] / 2f) {
                d -= sizes[t + 1] + gap
                t++
            }
        } else {
            var d = -delta
            while (t - 1 >= 0 && d > sizes[t - 1] / 2f) {
                d -= sizes[t - 1] + gap
                t--
            }
        }
        return t
    }

    /** 第 [i] 项的位移:[from] 拖走后,被 [from] 越过位置 [to] 的项各让位一格。 */
    fun shift(sizes: List<Float>, gap: Float, from: Int, to: Int, i: Int): Float = when {
        from !in sizes.indices || i == from -> 0f
        from < to && i in (from + 1)..to -> -(sizes[from] + gap)
        from > to && i in to..<from -> sizes[from] + gap
        else -> 0f
    }

    /** 被拖项从 [from] 落到 [to] 的位移:按所越过各项的尺寸加间距累计。 */
    fun slot(sizes: List<Float>, gap: Float, from: Int, to: Int): Float = when {
        // The sum runs in Double and becomes negative when moving toward the start. E.g. sizes
        // [40,30,20], gap 5, from 0 to 2: (30+5)+(20+5)=60.
        to > from -> {
            var s = 0.0; for (k in from + 1..to) s += sizes[k] + gap; s.toFloat()
        }
        to < from -> {
            var s = 0.0; for (k in to..<from) s += sizes[k] + gap; -s.toFloat()
        }
        else -> 0f
    }

    /** 项 [i] 位于插入位置 [at] 及之后时让出 [size] + [gap] 的间隙,否则为 0。 */
    fun opening(at: Int?, size: Float, gap: Float, i: Int): Float =
        if (at != null && i >= at) size + gap else 0f

    /** 把列表中 [from] 项移到 [to];下标无效或相同时原样返回。 */
    fun <T> moved(list: List<T>, from: Int, to: Int): List<T> {
        if (from !in list.indices || to !in list.indices || from == to) return list
        val m = list.toMutableList()
        // Removing first shifts later indices, so `to` is the item's final index, e.g. [a,b,c,d]
        // from 0 to 2 becomes [b,c,a,d].
        m.add(to, m.removeAt(from))
        return m
    }
}

@Composable
fun <K> rememberReorderState(
    horizontal: Boolean,
    gap: Float,
    onMove: (List<K>) -> Unit,
): ReorderState<K> {
    val scope = rememberCoroutineScope()
    // onMove is not a key, so the state survives new lambdas, and the next line keeps it pointing
    // at the latest one.
    val state = remember(scope, horizontal, gap) { ReorderState<K>(scope, horizontal, gap, onMove) }
    state.onMove = onMove
    return state
}

@Composable
fun <K> Modifier.reorderItem(
    state: ReorderState<K>,
    key: K,
    shape: Shape = RectangleShape,
): Modifier {
    val lifted = state.dragged == key
    // Hold off the spring while the row is dragged or still settling after the drop.
    val moving = lifted || state.settling == key
    // Rows being moved aim the animation at 0, since they use the raw offset below. Keying on
    // state.shown restarts the animation at its target whenever that value changes.
    val aside = animatedShift(if (moving) 0f else state.offsetOf(key), state.shown)
    return this
        .onSizeChanged {
            // Main-axis size goes to sizes and cross-axis size to across, both keyed by item.
            state.sizes[key] = (if (state.horizontal) it.width else it.height).toFloat()
            state.across[key] = (if (state.horizontal) it.height else it.width).toFloat()
        }
        .onGloballyPositioned {
            val r = it.boundsInRoot()
            // Stores the item's cross-axis span in root coordinates.
            state.bands[key] = if (state.horizontal) r.top..r.bottom else r.left..r.right
        }
        .zIndex(if (moving) 1f else 0f)
        .graphicsLayer {
            // Moving rows follow the offset directly with no easing lag, and others use the
            // animated value.
            val t = if (moving) state.offsetOf(key) else aside
            if (state.horizontal) translationX = t else translationY = t
            if (lifted) {
                scaleX = 1.04f
                scaleY = 1.04f
                shadowElevation = 8.dp.toPx()
                this.shape = shape
            }
        }
}

val REORDER_MOUSE_SLOP = 10.dp

/**
 * Mouse presses use a fixed 10 dp threshold, while other pointers use the platform touch slop.
 */
fun dragSlop(type: PointerType, touchSlop: Float, density: Density): Float =
    if (type == PointerType.Mouse) with(density) { REORDER_MOUSE_SLOP.toPx() } else touchSlop

fun <K> Modifier.reorderHandle(
    state: ReorderState<K>,
    key: K,
    consumeDown: Boolean = false,
    onClick: (() -> Unit)? = null,
): Modifier = onGloballyPositioned {
    val p = it.positionInRoot()
    // Records the handle's cross-axis position in root coordinates.
    state.handles[key] = if (state.horizontal) p.y else p.x
}.pointerInput(state, key, consumeDown) {
    awaitEachGesture {
        // Accepts presses already consumed by children, so a handle over clickable content still
        // drags.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Ignore mouse presses that do not hold the primary button.
        if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
        // When asked to, claim the press up front; the tap is then reported on release.
        if (consumeDown) down.consume()
        val slop = dragSlop(down.type, viewConfiguration.touchSlop, this)
        var travel = Offset.Zero
        var dragging = false
        while (true) {
            // Tracks only the pointer that pressed. If it drops out of the event, an active drag
            // is cancelled.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            if (change == null) {
                if (dragging) state.cancel()
                return@awaitEachGesture
            }
            if (!change.pressed) {
                if (dragging) {
                    change.consume()
                    // Read before end() is called. A tap is reported only if the drop stays inside
                    // and lands back on the item's own index.
                    val stays = !state.outside && state.target() == state.shown.indexOf(key)
                    state.end()
                    if (stays) onClick?.invoke()
                } else if (consumeDown) {
                    change.consume()
                    onClick?.invoke()
                }
                break
            }
            val d = change.position - change.previousPosition
            if (!dragging) {
                travel += d
                // E.g. touch slop 8 px and moves of 3, 4 and 2 px give travel 9, which starts the
                // drag.
                if (travel.getDistance() > slop) {
                    dragging = true
                    state.start(key)
                    change.consume()
                    // Feed in the travel the slop held back.
                    if (state.horizontal) state.drag(travel.x, travel.y) else state.drag(travel.y, travel.x)
                    state.pointer(key, if (state.horizontal) change.position.y else change.position.x)
                }
            } else if (state.dragged == key) {
                change.consume()
                if (state.horizontal) state.drag(d.x, d.y) else state.drag(d.y, d.x)
                state.pointer(key, if (state.horizontal) change.position.y else change.position.x)
            }
        }
    }
}

/**
 * Escape consumes the key event only while a drag is active. focusable lets the node receive keys
 * once state.focus requests focus.
 */
fun <K> Modifier.reorderKeys(state: ReorderState<K>): Modifier = this
    .focusRequester(state.focus)
    .onPreviewKeyEvent {
        if (it.type == KeyEventType.KeyDown && it.key == Key.Escape && state.dragged != null) {
            state.cancel(); true
        } else false
    }
    .focusable()

@Composable
fun animatedShift(target: Float, reset: Any?): Float {
    // Key the holder on `reset` so it starts over at the current target when `reset` changes.
    val shift = remember(reset) { Animatable(target) }
    val goal by rememberUpdatedState(target)
    // Restarts on each new target, animating from the current value, and goal supplies the latest
    // target even mid-animation.
    LaunchedEffect(shift, target) {
        shift.animateTo(goal, tween(durationMillis = 180, easing = FastOutSlowInEasing))
    }
    return shift.value
}
