package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Queue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Haptics

@Composable
private fun PendingQueueRow(pendingCount: Int) {
    Row(
        Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description makes screen readers skip the icon.
        Icon(Icons.Outlined.Queue, null, Modifier.size(15.dp), MaterialTheme.colorScheme.onPrimaryContainer)
        Spacer(Modifier.width(3.dp))
        // Only fontScale is clamped and the pixel density is kept, so a system scale of 2.0
        // becomes 1.3 while 0.85 passes unchanged.
        val density = LocalDensity.current
        // Font scale is capped so the badge keeps its size with large system fonts.
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, fontScale = density.fontScale.coerceAtMost(1.3f))
        ) {
            PendingQueueCount(pendingCount)
        }
    }
}

private fun stopAgentAndBuzz(controller: ChatController, haptics: Haptics) {
    // Haptic feedback is given before the controller is asked to stop.
    buzz(haptics)
    controller.stopAgent()
}

private fun micPressedAndBuzz(controller: ChatController, onMic: () -> Unit, haptics: Haptics) {
    buzz(haptics)
    controller.onMicPressed(onMic)
}

@Composable
private fun ScheduleLaterContent(controller: ChatController) {
    Column {
        AppText(
            "Отправить позже…",
        )
        // The label always shows. This hint is added only while scheduling is unavailable.
        if (!controller.canSchedule()) {
            AppText(
                "Сначала начните чат",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
