package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.standing
import com.zenmerex.app.ui.assistants.PresenceLine
import com.zenmerex.app.ui.assistants.PresenceLineCard

/**
 * The floating presence unit inside its box: it rests on its standing spot,
 * follows the finger while dragged and remembers where it was put down.
 */
@Composable
private fun BoxWithConstraintsScope.floatingUnitBox(
    prefs: AppPrefs,
    content: @Composable TalkLayout,
) {
    val area = IntSize(constraints.maxWidth, constraints.maxHeight)
    var size by remember { mutableStateOf(IntSize.Zero) }
    val look by prefs.presenceLook.collectAsState()
    val layout = look.form
    val way = look.pillWay
    val stand = look.stand
    val slot = "app"
    // With no stored place, the unit starts at the right edge, 72% of the way down the free room.
    var at by remember { mutableStateOf(prefs.presencePlace(slot) ?: PresencePoint(1f, 0.72f)) }
    var put by remember { mutableStateOf(at) }
    var dragging by remember { mutableStateOf(false) }

    /* Top-left corner of the unit for a point given as fractions of the free room. */
    fun spot(c: PresencePoint): IntOffset = IntOffset(
        (c.x * (area.width - size.width)).roundToInt(),
        (c.y * (area.height - size.height)).roundToInt(),
    )

    /* While dragging the unit follows the raw point; at rest it settles on its standing spot. */
    val target = spot(if (dragging) at else standing(at, layout, way, stand))

    val moved = remember { Animatable(target, IntOffset.VectorConverter) }
    var known by remember { mutableStateOf(false) }
    LaunchedEffect(target, dragging) {
        // While dragging, the offset reads the raw point, so the animation is left alone.
        if (dragging) return@LaunchedEffect
        // The first settle snaps, so the unit appears in place instead of springing in from where
        // it was first measured.
        if (!known) { moved.snapTo(target); known = true; return@LaunchedEffect }
        if (moved.value != target) moved.animateTo(target, spring(stiffness = Spring.StiffnessLow))
    }

    // pointerInput restarts only when the area changes, so the gesture callbacks read these
    // holders to see the current layout, way and stand.
    val layoutNow = rememberUpdatedState(layout)
    val wayNow = rememberUpdatedState(way)
    val standNow = rememberUpdatedState(stand)
    val anywhere = Modifier
        .offset { if (dragging) spot(at) else moved.value }
        .onSizeChanged { size = it }
        .pointerInput(area) {
            // A drag is turned into fractions of the free room: with 200 px free, a 50 px drag
            // moves x by 0.25. The free room is held at no less than 1 px so a unit as big as the
            // area never divides by zero.
            detectDragGestures(
                /* Pick it up from where it rests, so the unit does not jump under the finger. */
                onDragStart = {
                    at = standing(at, layoutNow.value, wayNow.value, standNow.value)
                    dragging = true
                },
                onDrag = { change, drag ->
                    change.consume()
                    at = PresencePoint(
                        (at.x + drag.x / (area.width - size.width).coerceAtLeast(1)).coerceIn(0f, 1f),
                        (at.y + drag.y / (area.height - size.height).coerceAtLeast(1)).coerceIn(0f, 1f),
                    )
                },
                onDragEnd = { dragging = false; put = at; prefs.setPresencePlace(slot, at) },
                onDragCancel = { dragging = false },
            )
        }
    // This uses put, which changes only when a drag ends, so the vertical choice does not flip
    // mid-drag.
    content(anywhere, layout, way.vertical(put), at.x > 0.5f)
}

/** A talk pill's line card, widened by the room beside the bust. */
@Composable
private fun talkPillLineCard(line: PresenceLine, commSide: Dp) =
    PresenceLineCard(line, Modifier, commSide + ROOM_BY_SIDE)

/** A talk pill's card for plain text, widened by the room beside the bust. */
@Composable
private fun talkPillTextCard(text: String, commSide: Dp) =
    PresenceLineCard(PresenceLine(null, text), Modifier, commSide + ROOM_BY_SIDE)

/** Extra width added to the side width of a line card. */
private val ROOM_BY_SIDE = 104.dp
