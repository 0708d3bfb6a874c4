package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.resizeCursor

// Drag handle on the edge of a column: highlights on hover or drag, reports
// horizontal drags and resets on a double tap.
@Composable
private fun ColumnEdge(
    x: Dp,
    lineAt: Alignment,
    label: String,
    onDrag: (Float) -> Unit,
    onReset: () -> Unit,
) {
    // Hover and drag report into this one source, so either state can light the line.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val dragged by source.collectIsDraggedAsState()
    // The tap detector keyed on Unit and the draggable state are created once, so they read the
    // latest callbacks through these holders instead of the ones from the first composition.
    val drag = rememberUpdatedState(onDrag)
    val reset = rememberUpdatedState(onReset)
    Box(
        Modifier
            .offset(x = x)
            .fillMaxHeight()
            .width(EdgeTouch)
            .resizeCursor()
            .hoverable(source)
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = { reset.value() }) }
            .draggable(rememberDraggableState { drag.value(it) }, Orientation.Horizontal, interactionSource = source)
            .semantics { contentDescription = label },
    ) {
        // The drag state stays true until the drag ends, so the line remains while the pointer
        // leaves the strip mid-drag.
        if (hovered || dragged) {
            // Only this 2dp line is drawn, on the side set by lineAt.
            Box(Modifier.align(lineAt).fillMaxHeight().width(2.dp).background(MaterialTheme.colorScheme.primary))
        }
    }
}
