package com.zenmerex.app.ui.chat

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem

/**
 * Dropdown of message actions. Each action is a labelled menu item with an
 * icon; destructive ones render in the error colour.
 *
 * Actions are supplied by the caller so the call site decides ordering and
 * visibility.
 */
@Composable
fun MessageActionsMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: () -> List<MessageAction>,
    extra: @Composable () -> Unit = {},
) {
    // The caller owns the "..." button; this composable only renders the menu surface.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Actions are only built while the menu is open.
        if (expanded) {
            // actions() runs again on each recomposition while open, so changes in what it returns
            // show up without reopening the menu.
            actions().forEach { action ->
                DropdownMenuItem(
                    text = {
                        AppText(
                            action.label,
                            color = if (action.danger) {
                                MaterialTheme.colorScheme.error
                            } else {
                                androidx.compose.ui.graphics.Color.Unspecified
                            },
                        )
                    },
                    leadingIcon = {
                        Icon(
                            action.icon,
                            contentDescription = null,
                            tint = if (action.danger) {
                                // Danger actions tint both the label and the icon with the error
                                // colour, so the whole row reads as destructive.
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    },
                    enabled = action.enabled,
                    onClick = remember(onDismiss, action) {
                        {
                            // The menu is dismissed before the action runs, so it is already
                            // closed even if the action throws.
                            onDismiss()
                            action.onClick()
                        }
                    },
                )
            }
        }
        // Extra content is composed after the actions and is not gated on expanded like the action
        // list.
        extra()
    }
}
