package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * Eases the unit to [target] once its placement is known and it is not being dragged;
 * otherwise snaps there and marks the placement known once the unit has a measured size.
 */
internal suspend fun floatingUnitSettle(
    moved: Animatable<IntOffset, AnimationVector2D>,
    target: IntOffset,
    dragging: MutableState<Boolean>,
    known: MutableState<Boolean>,
    size: MutableState<IntSize>,
) {
    // Snap rather than ease while the user drags, or before the placement is known. Placement
    // counts as known only once a size is measured, so earlier calls keep snapping.
    if (dragging.unitDragging || !known.unitKnown) {
        moved.snapTo(target)
        known.setUnitKnown(size.unitSize != IntSize.Zero)
    } else moved.animateTo(target, animationSpec = tween(220))
}
