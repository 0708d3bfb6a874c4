/*
 * Shows that a chat session's assistant is asleep. rememberAssistantSleep re-reads the clock on a
 * 15-second loop tied to the session id and asks AssistantSleep whether the session is asleep at
 * that instant. SleepLockBar only draws a rounded glass banner with a bedtime icon and the text it
 * is given, and holds no state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantSleep
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.GlassZone
import com.zenmerex.app.ui.glassSurface
import kotlinx.coroutines.delay

/**
 * Sleep state of the given session paired with the time it was evaluated at, or null when it isn't asleep.
 * Reactive to the session and to time (a tick every 15 s re-evaluates, so the lock stops rendering once
 * sleep expires).
 */
@Composable
internal fun rememberAssistantSleep(s: SessionInfo?): Pair<AssistantSleep.Sleep, Long>? {
    // Keying on s?.id restarts the loop and resets the clock when the session changes. Because
    // time only advances per tick, a sleep ending 5 s after a tick still reads as asleep until the
    // next tick, about 10 s later.
    val now by produceState(System.currentTimeMillis(), s?.id) { while (true) { delay(15_000); value = System.currentTimeMillis() } }
    // A null session or no active sleep yields null; otherwise the sleep is paired with the same
    // instant it was checked against.
    return s?.let { AssistantSleep.of(it, now)?.let { sleep -> sleep to now } }
}

@Composable
internal fun SleepLockBar(text: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(28.dp)
    // The Surface color is transparent so the glassSurface background shows through, and the
    // semantics give the whole bar the text as its description.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp)
            .glassSurface(RoundedCornerShape(28.dp), MaterialTheme.colorScheme.surfaceContainer, zone = GlassZone.Fields)
            .semantics { contentDescription = text },
        shape = shape,
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon's description is null because it is decorative and the bar's semantics
            // already carry the text.
            Icon(Icons.Outlined.Bedtime, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
