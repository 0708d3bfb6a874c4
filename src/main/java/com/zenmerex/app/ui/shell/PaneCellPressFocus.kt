package com.zenmerex.app.ui.shell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Focus the cell under any press: an Initial-pass peek that reads the event without
// consuming it, so it leaves the gestures below untouched.
private fun paneCellPressFocus(
    cell: PaneCellEnv,
    leaf: PaneLeaf,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        // The Initial pass sees the event before the Main pass below, and nothing is consumed, so
        // taps and drags still arrive.
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // Only Press focuses. Moves and releases are ignored.
        if (ev.type == PointerEventType.Press) cell.onFocus(leaf.id)
    }
}
