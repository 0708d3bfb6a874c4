package com.zenmerex.app.ui.files

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.animateZoom
import com.zenmerex.app.ui.wheelZoom
import com.zenmerex.app.ui.zoomedAbout

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

//Max zoom for a document viewer.
const val MAX_DOC_ZOOM = 5f

//Zoom reached from a double-tap, when at 1x.
private const val DOUBLE_TAP_ZOOM = 2.5f

/**
 * Makes a scrollable document zoom in place when you pinch it and pan across when zoomed in: spread or pinch two
 * fingers and it gets bigger or smaller, keeping the page under your fingers steady. While zoomed in a single finger
 * scrolls the document as usual and pans it sideways, so you can read across the page. A double tap or Ctrl plus the
 * mouse wheel zoom too.
 *
 * It works by wrapping your LazyColumn, measuring the document wider than the view by the zoom and placing it
 * shifted; [content] receives the current zoom. The zoom runs from 1x up to [MAX_DOC_ZOOM]; at 1x sideways dragging
 * is off.
 */
@Composable
fun ZoomableDocument(
    modifier: Modifier = Modifier,
    list: LazyListState = rememberLazyListState(),
    spacing: Dp = 0.dp,
    content: LazyListScope.(scale: Float) -> Unit,
) {
    //Zoom level, 1x being fit to width.
    val scale = remember { mutableFloatStateOf(1f) }
    //How far the zoomed content is shifted left, in pixels.
    val shift = remember { mutableFloatStateOf(0f) }

    //Keeps the page under the zoom center in place while the zoom changes.
    val anchor = remember { PageAnchor() }

    //The running double-tap zoom animation, cancelled when another zoom starts.
    val scope = rememberCoroutineScope()
    val tapAnim = remember { mutableStateOf<Job?>(null) }

    BoxWithConstraints(modifier.fillMaxSize()) {
        //Width of the view; at 1x the content is exactly this wide.
        val width = constraints.maxWidth.toFloat()

        //Pinch to zoom about the fingers' centroid, following the centroid as it moves. Runs on the initial pass and
        //consumes the changes so nothing else reacts to the pinch.
        val pinchZoom = remember(anchor, list, width) {
            PointerInputEventHandler {
                awaitEachGesture {
                    // Does not require an unconsumed down, so the pinch is tracked even if another
                    // handler took the first touch.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // A single finger is left alone so it still scrolls and pans; only two or
                        // more pressed pointers pinch.
                        if (event.changes.count { it.pressed } >= 2) {
                            tapAnim.value?.cancel()

                            val previousCenter = event.calculateCentroid(useCurrent = false)
                            val currentCenter = event.calculateCentroid(useCurrent = true)
                            // The centroid is unspecified when no pointer counts, and the step is
                            // skipped then.
                            if (previousCenter.isSpecified && currentCenter.isSpecified) {
                                zoomTo(anchor, list, width, shift, scale, scale.floatValue * event.calculateZoom(), previousCenter, currentCenter)
                            }
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
        }

        //A double tap zooms in about the tapped spot, or back to fit-to-width when already zoomed in, animated.
        //Any newer zoom cancels the running animation.
        val tapZoom = remember(scope, anchor, list, width) {
            PointerInputEventHandler {
                detectTapGestures(onDoubleTap = { tap ->
                    val target = if (scale.floatValue > 1f) {
                        1f
                    } else {
                        DOUBLE_TAP_ZOOM
                    }

                    tapAnim.value?.cancel()
                    tapAnim.value = scope.launch {
                        // Each animation frame zooms about the tapped spot, with the same from and
                        // to points.
                        animateZoom(scale.floatValue, target) { level ->
                            zoomTo(anchor, list, width, shift, scale, level, tap)
                        }
                    }
                })
            }
        }

        //Ctrl plus mouse wheel zooms about the pointer.
        val ctrlWheelZoom = remember(anchor, list, width) {
            PointerInputEventHandler {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial) //The first pass so it beats the
                        //LazyColumn's scrolling to the wheel, consuming below keeps anything else from scrolling.

                        if (event.type == PointerEventType.Scroll && event.keyboardModifiers.isCtrlPressed) {
                            val gesture = event.changes.firstOrNull()

                            if (gesture != null) {
                                val scrolled = gesture.scrollDelta.y
                                // A wheel event with no vertical movement does not change the
                                // zoom.
                                if (scrolled != 0f) {
                                    tapAnim.value?.cancel()
                                    // The wheel zooms about the pointer position, without moving
                                    // it.
                                    zoomTo(anchor, list, width, shift, scale, scale.floatValue * wheelZoom(scrolled), event.changes.first().position)
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        }
                    }
                }
            }
        }

        //Horizontal dragging pans across a page while zoomed in.
        //clipToBounds() so a page zoomed past the screen is cut off by it rather than drawn over the surroundings.
        val dragView = rememberScrollableState { dragged ->
            //Keeps the shift between 0 and the overflow and reports how much of the drag was used.
            val up = shift.floatValue.coerceIn(0f, width * (scale.floatValue - 1f))
            // With width 1000 at 2x the overflow is 1000. A shift of 950 and a drag of -100 clamp
            // to 1000.
            shift.floatValue = (up - dragged).coerceIn(0f, width * (scale.floatValue - 1f))
            // In that example this returns -50, the part of the drag that was used, so the rest is
            // left for others.
            up - shift.floatValue
        }

        Box(
            modifier = Modifier.fillMaxSize().clipToBounds().pointerInput(list, width, tapZoom).pointerInput(list, width, pinchZoom)
                .pointerInput(list, width, ctrlWheelZoom)
                .scrollable(dragView, Orientation.Horizontal, enabled = scale.floatValue > 1f),
        ) {
            LazyColumn(
                //Measured at the zoomed width and placed shifted left by up to the overflow.
                modifier = Modifier.fillMaxHeight().layout { measurable, constraints ->
                    val place = (width * scale.floatValue).roundToInt()
                    // The list is measured at the zoomed width, for example 1080 × 2.5 = 2700 px.
                    val base = measurable.measure(Constraints.fixed(width = place, height = constraints.maxHeight))

                    // It still reports the view's size, so the parent sees it fit the view.
                    layout(width = constraints.maxWidth, height = constraints.maxHeight) {
                        base.place(
                            x = -shift.floatValue.roundToInt().coerceIn(0, maxOf(0, place - constraints.maxWidth)),
                            y = 0,
                        )
                    }
                },
                state = list,
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                // The content gets the zoom so its items can scale their heights with it.
                content(scale.floatValue)
            }
        }
    }
}

/** Zooms to [w], clamped to 1x..[MAX_DOC_ZOOM], about the point that moves from [from] to [to], keeping the page
 * under [from] in place and updating the sideways shift to match. */
private fun zoomTo(
    anchor: PageAnchor,
    list: LazyListState,
    width: Float,
    shift: MutableFloatState,
    now: MutableFloatState,
    w: Float,
    from: Offset,
    to: Offset = from,
) {
    // Clamped, so pinching past a limit gives a ratio of 1 and the page holds still.
    val level = w.coerceIn(1f, MAX_DOC_ZOOM)
    val (page, into) = anchor.under(list, from.y)
    // The current shift is clamped to the old zoom's overflow before use, and the ratio level/now
    // scales about the point. Both read the old zoom, so the zoom is stored last.
    val keep = zoomedAbout(Offset(-shift.floatValue.coerceIn(0f, width * (now.floatValue - 1f)), into), from, to, level / now.floatValue)
    // The new shift must fit the new overflow. At 1x the range is 0..0, so zooming back out always
    // resets the shift to 0.
    shift.floatValue = (-keep.x).coerceIn(0f, width * (level - 1f))
    anchor.ask(list, page, keep.y)
    // Stored only after the shift and the anchor are updated, because both steps above need the
    // previous zoom.
    now.floatValue = level
}
