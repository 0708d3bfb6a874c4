package com.zenmerex.app.ui.assistants

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.EventNote
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.EditTarget
import com.zenmerex.app.ui.automations.Repeat
import com.zenmerex.app.ui.automations.ScheduleForm
import com.zenmerex.app.ui.Hue
import kotlinx.serialization.json.JsonObject

// Side sheet of the schedule panel; dragging it to the right and letting go closes it.
@Composable
private fun BoxWithConstraintsScope.schedulePanelSheet(
    onClose: () -> Unit,
    client: HappierClient,
    session: SessionInfo,
    waiting: List<ScheduledItem>
) {
    // Accumulated rightward drag in pixels, kept only for the current gesture.
    val dragged = remember { mutableFloatStateOf(0f) }
    // Width is 92% of the available width, capped at 420 dp: a 360 dp wide box gives about 331 dp,
    // a 600 dp one gives 420 dp. Only the start corners are rounded, matching a sheet attached to
    // the end edge.
    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(min(maxWidth * 0.92f, 420.dp))
            .draggable(
                state = rememberDraggableState { dx -> onDragDelta(dragged, dx) },
                orientation = Orientation.Horizontal,
                onDragStopped = {
                    if (readDragged(dragged) > 90f) {
                        // The offset is reset right after this call as well, so a sheet that is
                        // shown again starts from zero instead of the last drag.
                        onClose()
                    }
                    updateDragged(dragged, 0f)
                },
            ),
        shape = RoundedCornerShape(topStart = 24.dp, bottomStart = 24.dp),
        color = MaterialTheme.colorScheme.background,
        tonalElevation = 6.dp,
        shadowElevation = 12.dp,
    ) {
        schedulePanelContent(client, session, waiting, onClose)
    }
}

// Drag distance never goes below zero, so only rightward drags count.
private fun onDragDelta(dragged: MutableFloatState, it: Float) {
    // Leftward movement still subtracts, so dragging back before release can bring the total under
    // the 90 px close threshold.
    updateDragged(dragged, (readDragged(dragged) + it).coerceAtLeast(0f))
}

/**
 * Picks the icon and colour for a schedule from its repeat kind. Daily and Weekdays look the same,
 * and Cron shares their amber with a different icon. The when has no else branch, so every Repeat
 * value needs a case here.
 */
private fun scheduleLook(s: HappierClient.Schedule): Pair<ImageVector, Hue> {
    val form = ScheduleForm.from(s)
    return when (form.repeat) {
        Repeat.Daily, Repeat.Weekdays -> Icons.Outlined.WbSunny to Hue.Amber
        Repeat.Weekly -> Icons.AutoMirrored.Outlined.EventNote to Hue.Violet
        Repeat.Hours -> Icons.Outlined.Schedule to Hue.Blue
        Repeat.Manual -> Icons.Outlined.PlayArrow to Hue.Grey
        Repeat.Cron -> Icons.Outlined.EventRepeat to Hue.Amber
    }
}

/**
 * These helpers only read or write the holder's value and do nothing else.
 */
private fun updateDragged(v: MutableFloatState, f: Float) { v.floatValue = f }

private fun readDragged(v: MutableFloatState): Float = v.floatValue

private fun updateReload(v: MutableIntState, f: Int) { v.intValue = f }

private fun readReload(v: MutableIntState): Int = v.intValue

private fun updateAutomations(v: MutableState<List<HappierClient.Automation>>, f: List<HappierClient.Automation>) { v.value = f }

private fun readAutomations(v: MutableState<List<HappierClient.Automation>>): List<HappierClient.Automation> = v.value

private fun updateRuns(v: MutableState<List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>>, f: List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>) { v.value = f }

private fun readRuns(v: MutableState<List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>>): List<Pair<HappierClient.Automation, HappierClient.AutomationRun>> = v.value

private fun updateError(v: MutableState<String>, f: String) { v.value = f }

private fun readError(v: MutableState<String>): String = v.value

private fun updateNotice(v: MutableState<String>, f: String) { v.value = f }

private fun readNotice(v: MutableState<String>): String = v.value

private fun updateEditing(v: MutableState<EditTarget>, f: EditTarget) { v.value = f }

private fun readEditing(v: MutableState<EditTarget>): EditTarget = v.value

private fun readScheduled(v: State<List<ScheduledItem>>): List<ScheduledItem> = v.value

private fun readSettings(v: State<JsonObject>): JsonObject = v.value

private fun updateAsking(v: MutableState<Boolean>, f: Boolean) { v.value = f }

private fun readAsking(v: MutableState<Boolean>): Boolean = v.value

private fun updateViewingId(v: MutableState<String>, f: String) { v.value = f }

private fun readViewingId(v: MutableState<String>): String = v.value

private fun enterOffset(it: Int): Int = it

private fun exitOffset(it: Int): Int = it

/**
 * Tapping anywhere on the dimmed backdrop closes the panel. indication = null means the tap shows
 * no ripple.
 */
@Composable
private fun AnimatedVisibilityScope.panelScrim(onClose: () -> Unit) { Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f))
            .clickable(
                interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
    ) }

@Composable
private fun schedulePanelContent(
    client: HappierClient,
    session: SessionInfo,
    waiting: List<ScheduledItem>,
    onClose: () -> Unit
) { ScheduleContent(client, session, waiting, onClose) }
