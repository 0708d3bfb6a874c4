package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.Haptics

@androidx.compose.runtime.Composable
private fun usageResetLabel(at: Long) {
    Column {
        AppText("\u041f\u043e\u0441\u043b\u0435 \u0441\u0431\u0440\u043e\u0441\u0430 \u043b\u0438\u043c\u0438\u0442\u0430")
        // The label stands alone on its own line, so only its first character is uppercased.
        AppText(
            MessageTime.scheduleLabel(at).replaceFirstChar { it.uppercase() },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

private fun sendAtAndClose(
    controller: ChatController,
    at: Long,
    onExpandedChange: (Boolean) -> Unit,
    sendMenu: MutableState<Boolean>,
    haptics: Haptics,
) {
    // The menu closes before the send, and the composer collapses only after the send has been
    // handed to the controller.
    setSendMenu(sendMenu, false)
    buzz(haptics)
    controller.send(sendAt = at, enqueue = true)
    onExpandedChange(false)
}

@androidx.compose.runtime.Composable
private fun ColumnScope.sendMenuItems(
    controller: ChatController,
    usageResetAt: Long?,
    onExpandedChange: (Boolean) -> Unit,
    haptics: Haptics,
    sendMenu: MutableState<Boolean>,
    scheduleOpen: MutableState<Boolean>,
) {
    val enabled = controller.canSchedule()
    DropdownMenuItem(
        text = { sendMenuItemContent(controller) },
        onClick = remember {
            {
                setSendMenu(sendMenu, false)
                setScheduleOpen(scheduleOpen, true)
            }
        },
        leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
        enabled = enabled,
    )
    // The item appears only when a reset time is known.
    if (usageResetAt != null) {
        // Send 30 seconds after the usage limit resets.
        val resetAt = usageResetAt + 30_000L
        DropdownMenuItem(
            text = { usageResetLabel(resetAt) },
            onClick = remember(haptics, controller, resetAt, onExpandedChange) {
                {
                    sendAtAndClose(controller, resetAt, onExpandedChange, sendMenu, haptics)
                }
            },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) },
            enabled = controller.canSchedule(),
        )
    }
}
