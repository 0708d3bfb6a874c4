/*
 * Moves the floating unit with a drag gesture. On drag start it stands the unit up and sets the
 * shared dragging flag. Each move writes a new point into the shared position state. Drag end and
 * cancel both hand every state to unitPutDown.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.PresenceStand
import com.zenmerex.app.core.assistants.standing

/**
 * Drag handling for the floating unit: stands the unit up on start, moves it with the
 * pointer while the area has a size, and puts it down on end or cancel.
 */
internal class FloatingUnitDrag(
    private val at: MutableState<PresencePoint>,
    private val layoutNow: State<PresenceLayout>,
    private val wayNow: State<PillWay>,
    private val standNow: State<PresenceStand>,
    private val dragging: MutableState<Boolean>,
    private val area: Long,
    private val prefs: AppPrefs,
    private val slot: String,
    private val size: MutableState<IntSize>,
    private val put: MutableState<PresencePoint>,
) : PointerInputEventHandler {
    /**
     * detectDragGestures calls onDragStart first, then the move block for each move, then either
     * onDragEnd or onDragCancel.
     */
    override suspend fun PointerInputScope.invoke() = detectDragGestures(
        onDragStart = {
            at.setUnitAt(at.unitAt.standing(layoutNow.unitLayout, wayNow.unitWay, standNow.unitStand))
            dragging.setUnitDragging(true)
        },
        onDragEnd = { unitPutDown(area, prefs, slot, at, layoutNow, wayNow, size, standNow, put, dragging) },
        onDragCancel = { unitPutDown(area, prefs, slot, at, layoutNow, wayNow, size, standNow, put, dragging) },
    ) { change, amount ->
        change.consume()
        val now = area.unitSpot(size, at.unitAt)
        // The area packs width into the upper 32 bits and height into the lower 32, so (1080 shl
        // 32) or 2400 yields width 1080 and height 2400.
        val width = (area shr 32).toInt()
        val height = (area and 0xFFFFFFFFL).toInt()
        // While either dimension is zero, drag moves leave the position unchanged.
        if (width > 0 && height > 0) {
            // The new point is the current spot shifted by this move's delta, passed along with
            // the unit's size and the area's bounds.
            at.setUnitAt(PresencePoint.of(now.x + amount.x, now.y + amount.y, size.unitSize.width.toFloat(), size.unitSize.height, width, height))
        }
    }
}
