package com.zenmerex.app.ui

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import java.awt.event.MouseWheelEvent

// Desktop: turns wheel scroll events into sideways scrolling of [state], by notches times [WheelSideways.STEP].
fun Modifier.wheelSideways(state: ScrollableState): Modifier = pointerInput(state) {
  // Converted to pixels once per start of this block, which restarts when [state] changes, so all
  // notches of one gesture use the same step.
  val step = WheelSideways.STEP.toPx()
  awaitPointerEventScope {
    while (true) {
      val e = awaitPointerEvent()
      if (e.type == PointerEventType.Scroll) {
        // A scroll event with no change is skipped and the loop keeps listening.
        val change = e.changes.firstOrNull() ?: continue
        val d = change.scrollDelta
        // Null when the native event is not an AWT MouseWheelEvent.
        val precise = (e.nativeEvent as? MouseWheelEvent)?.preciseWheelRotation
        // A null result leaves the event unconsumed, so content behind still gets it.
        val notches = WheelSideways.notches(d.x, d.y, e.keyboardModifiers.isShiftPressed, precise) ?: continue
        // Only swallow real motion — over already-maxed content the wheel should do nothing, not
        // silently steal it from content behind.
        if (state.dispatchRawDelta(notches * step) != 0f) e.changes.forEach { it.consume() }
      }
    }
  }
}
