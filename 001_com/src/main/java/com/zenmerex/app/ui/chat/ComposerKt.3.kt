package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.verticalResizeCursor

/**
 * Each entry pairs a label and an icon with a function that maps the current field value to a new
 * one.
 */
val formattingActions: List<Triple<String, ImageVector, (TextFieldValue) -> TextFieldValue>> = emptyList()

/**
 * Drag handle above the input field: a thin bar that can be dragged vertically to resize
 * the field and clicked to expand or collapse it.
 */
@Composable
fun ComposerHandle(
    expanded: Boolean,
    onToggle: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: (Float) -> Unit
) {
    val desktop = true
    // The 12dp box is the touch target for the 3dp bar. Drag deltas go to onDrag as they arrive,
    // and the release velocity goes to onDragEnd. Clicks show no ripple, and the click label
    // follows expanded, so accessibility services announce the action a tap will perform.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(12.dp)
            .draggable(
                state = rememberDraggableState { onDrag(it) },
                orientation = Orientation.Vertical,
                onDragStopped = { velocity -> onDragEnd(velocity) }
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = if (expanded) "Свернуть поле ввода" else "Развернуть поле ввода на весь экран",
                onClick = onToggle
            )
            .then(verticalResizeCursor())
            .semantics { },
        contentAlignment = Alignment.Center
    ) {
        // A 2dp corner radius exceeds half the 3dp height, so both ends are fully rounded.
        Box(
            Modifier
                .size(32.dp, 3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.outlineVariant)
        )
    }
}
