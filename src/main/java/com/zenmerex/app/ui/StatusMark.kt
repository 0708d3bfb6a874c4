/*
 * Resolves a session's status and draws it as a small mark. LocalChatStatus passes a lookup
 * function down through composition. Its default resolves status with no machine, empty links and
 * sessions and null settings. rememberChatStatus builds a fuller lookup from the client's state
 * flows and a clock that ticks every 15 seconds. StatusMark takes the resulting StatusView, uses
 * the words from StatusWords as the accessibility description, and picks one drawing per
 * ChatStatus, with WorkingRing spinning for Working.
 */
package com.zenmerex.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.ChatStatuses
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.inkOn

import kotlinx.coroutines.delay

/**
 * Status lookup for a session. The default knows no machines, links or
 * settings and reads the clock on every call.
 */
val LocalChatStatus = compositionLocalOf<(SessionInfo) -> StatusView> {
    { s -> ChatStatuses.of(s, null, ChatStatuses.assignmentOf(s, emptyMap(), emptyMap(), null), System.currentTimeMillis()) }
}

/**
 * Status lookup built from the client's machines, assistant links, account
 * settings and sessions, with a clock refreshed every 15 seconds.
 */
@Composable
fun rememberChatStatus(client: HappierClient): (SessionInfo) -> StatusView {
    // Each collected flow recomposes this function on a new value and feeds the remember keys
    // below.
    val machines by client.machines.collectAsState()
    val links by client.assistantLinks.links.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    // produceState starts at the current time and its loop replaces the value every 15 seconds
    // until the composable leaves composition and the coroutine is cancelled, so times derived
    // from now can lag by up to 15 seconds.
    val now by produceState(System.currentTimeMillis()) {
        while (true) { delay(15_000L); value = System.currentTimeMillis() }
    }
    // All five values are keys, so a new lambda is built whenever any changes, including every
    // clock tick; anything comparing the returned function by identity sees it change at least
    // every 15 seconds.
    return remember(machines, links, settings, sessions, now) {
        { s: SessionInfo -> ChatStatuses.of(s, machines[s.machineId], ChatStatuses.assignmentOf(s, links, sessions, settings), now) }
    }
}

/**
 * Draws a faint full circle as a track with a 270-degree arc starting at the top, and turns the
 * whole canvas once every 1100 ms at constant speed.
 */
@Composable
private fun WorkingRing(color: Color, size: Dp = 14.dp) {
    val turn by rememberInfiniteTransition(label = "work")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(1100, easing = LinearEasing)), label = "turn")
    // The rotation is set inside graphicsLayer, so each animation frame changes the layer's
    // rotation while the arcs inside keep their fixed drawing.
    Canvas(Modifier.size(size).graphicsLayer { rotationZ = turn }) {
        // A stroke is centred on its path, so both arcs are inset by half the stroke width; with
        // the default 14 dp size and 2 dp stroke each arc spans 12 dp starting 1 dp in.
        val w = 2.dp.toPx()
        drawArc(color.copy(alpha = 0.25f), 0f, 360f, false, Offset(w / 2, w / 2), Size(this.size.width - w, this.size.height - w), style = Stroke(w))
        drawArc(color, -90f, 270f, false, Offset(w / 2, w / 2), Size(this.size.width - w, this.size.height - w), style = Stroke(w, cap = StrokeCap.Round))
    }
}

/** The mark itself; nothing at all when [StatusWords] has no words for [view]. */
@Composable
fun StatusMark(view: StatusView, modifier: Modifier = Modifier) {
    // Returning here happens before the Box is emitted, so neither the description nor any layout
    // space is produced.
    val words = StatusWords.of(view) ?: return
    val extra = LocalExtraColors.current
    val colors = MaterialTheme.colorScheme
    Box(modifier.semantics { contentDescription = words }, contentAlignment = Alignment.Center) {
        when (view.status) {
            ChatStatus.Working -> WorkingRing(colors.onSurfaceVariant)
            // RoundedCornerShape(50) rounds each corner by 50 percent, so the padded box renders
            // as a capsule around the exclamation mark.
            ChatStatus.NeedsYou -> Box(
                Modifier.clip(RoundedCornerShape(50)).background(extra.warning).padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart,
            ) { AppText("!", color = inkOn(extra.warning), style = MaterialTheme.typography.labelSmall) }
            // Ready splits on isAssignment: a 16 dp check in the outline colour, otherwise a
            // filled 9 dp dot in the primary colour.
            ChatStatus.Ready -> if (view.isAssignment) Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), tint = colors.outline)
                else Box(Modifier.size(9.dp).clip(CircleShape).background(colors.primary))
            // Only a border is drawn, with no fill, which sets offline apart from the filled ready
            // dot of the same 9 dp size.
            ChatStatus.Offline -> Box(Modifier.size(9.dp).border(1.5.dp, colors.outline, CircleShape))
            ChatStatus.Asleep -> Icon(Icons.Outlined.Bedtime, null, Modifier.size(16.dp), tint = colors.onSurfaceVariant)
            ChatStatus.Paused -> Icon(Icons.Outlined.HourglassTop, null, Modifier.size(16.dp), tint = colors.onSurfaceVariant)
            ChatStatus.Background -> Icon(Icons.Outlined.Schedule, null, Modifier.size(16.dp), tint = colors.onSurfaceVariant)
            // A 16 dp disc in the danger colour holds an 11 dp cross tinted with
            // inkOn(extra.danger).
            ChatStatus.Failed -> Box(Modifier.size(16.dp).clip(CircleShape).background(extra.danger), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Close, null, Modifier.size(11.dp), tint = inkOn(extra.danger))
            }
            // Idle draws nothing inside, but the Box and its description are still emitted
            // whenever StatusWords gives words for the view.
            ChatStatus.Idle -> {}
        }
    }
}
