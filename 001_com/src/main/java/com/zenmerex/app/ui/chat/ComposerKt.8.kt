package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenuItem

@Composable
private fun AttachMenuItems(
    attachActions: List<MessageAction>,
    attachMenu: MutableState<Boolean>,
) {
    // Each onClick lambda is remembered per action, so the menu item gets the same instance across
    // recompositions and a new one only when the action changes.
    attachActions.forEach { a ->
        val onClick = remember(a) {
            { attachMenuClick(a, attachMenu) }
        }
        DropdownMenuItem(
            text = { attachMenuLabel(a) },
            onClick = onClick,
            leadingIcon = { attachMenuIcon(a) },
        )
    }
}

// Accessibility description of the delivery mode selector.
private fun SemanticsPropertyReceiver.deliveryDescription(delivery: Delivery) {
    contentDescription = "Режим отправки: ${deliveryShortLabel(delivery)}"
}

@Composable
private fun DeliveryMenuItems(
    controller: ChatController,
    deliveryMenu: MutableState<Boolean>,
) {
    // This list fixes the order in which the menu shows the delivery modes.
    val options = listOf(Delivery.Steer, Delivery.Interrupt, Delivery.Queue)
    // The click lambda is keyed on both controller and mode, so a new controller is never called
    // through an old lambda.
    options.forEach { delivery ->
        val onClick = remember(controller, delivery) {
            {
                // Choosing a mode also closes the menu.
                controller.setExplicitDelivery(delivery)
                deliveryMenu.value = false
            }
        }
        // The fixed 260dp column makes long hints wrap inside the menu. The icon has no
        // description because the label already names the mode.
        DropdownMenuItem(
            text = {
                Column(Modifier.width(260.dp)) {
                    AppText(deliveryLabel(delivery), style = MaterialTheme.typography.bodyLarge)
                    AppText(
                        text = deliveryHint(delivery),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            onClick = onClick,
            leadingIcon = {
                Icon(
                    imageVector = deliveryIcon(delivery),
                    contentDescription = null,
                )
            },
        )
    }
}

// Accessibility description of the pending queue counter.
private fun SemanticsPropertyReceiver.queueCountDescription(pendingCount: Int) {
    contentDescription = "В очереди: $pendingCount"
}

@Composable
private fun QueueCountText(pendingCount: Int) {
    // One line without wrapping keeps the counter from growing taller.
    AppText(
        text = queueCount(pendingCount),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelLarge,
    )
}
