/*
 * Pointer-input node mapping Enter to onHover(true) and Exit to onHover(false); cancelled input or
 * detach also report false, so no stale hover lingers.
 */
package com.zenmerex.app.platform

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

internal class EdgeHoverNode(
    var onHover: (Boolean) -> Unit,
) : Modifier.Node(), PointerInputModifierNode {
    /**
     * Returning true lets sibling nodes receive these events as well.
     */
    override fun sharePointerInputWithSiblings(): Boolean = true
    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) {
        // Only the Main pass counts, so each event is reported once.
        if (pass != PointerEventPass.Main) return
        when (pointerEvent.type) {
            PointerEventType.Enter -> onHover(true)
            PointerEventType.Exit -> onHover(false)
        }
    }
    override fun onCancelPointerInput() = onHover(false)
    override fun onDetach() = onHover(false)
}
