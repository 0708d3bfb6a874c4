/*
 * Renders the desktop context menu as a focusable popup anchored at the center of the clicked
 * area, splitting the supplied items into at most one reaction picker and a list of action rows.
 * Representation reads the open status from ContextMenuState and builds the popup. Pressing
 * Escape, dismissing the popup, ReactionMenu's onDismiss and clicking an available action all call
 * close, which sets the state to Closed. Action rows take their availability, hint and danger
 * colouring from IconMenuItem when the item is one; other items count as available and not
 * dangerous.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.rememberPopupPositionProviderAtPosition

import com.zenmerex.app.ui.chat.ReactionMenu
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CoversScene
import com.zenmerex.app.ui.glassShine
import com.zenmerex.app.ui.menuColor

// Shows a ContextMenu in a popup as the reaction picker together with the list of actions.
object AppContextMenuRepresentation : ContextMenuRepresentation {
    @Composable
    override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
        // Only an Open status carries the anchor rect; any other status returns without composing
        // anything, which is how the popup goes away once close has run.
        val status = state.status as? ContextMenuState.Status.Open ?: return
        val contextItems = items()
        // An empty item list draws nothing, even though the state stays Open.
        if (contextItems.isEmpty()) return

        CoversScene()
        // The popup is placed at the rect's center: a rect from (100,40) to (140,60) anchors it at
        // (120,50).
        val position = rememberPopupPositionProviderAtPosition(status.rect.center)
        val close = { close(state) }
        // Only the first ReactionMenuItem feeds the picker; every ReactionMenuItem, including any
        // extra ones, is kept out of the actions list.
        val reactions = contextItems.filterIsInstance<ReactionMenuItem>().firstOrNull()
        val actions = contextItems.filterNot { it is ReactionMenuItem }

        // focusable = true lets the popup receive key events, which the Escape handler below
        // depends on.
        Popup(
            popupPositionProvider = position,
            onDismissRequest = close,
            properties = PopupProperties(focusable = true),
            onKeyEvent = { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    close()
                    // Returning true consumes Escape, while returning false for every other key
                    // leaves it unhandled here.
                    true
                } else {
                    false
                }
            },
        ) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = menuColor(),
                shadowElevation = 8.dp,
            ) {
                // When no ReactionMenuItem was supplied, reactions?.pick is null. Width
                // IntrinsicSize.Max sizes the menu to its widest row, but never narrower than
                // 180dp.
                ReactionMenu(
                    reactions = reactions?.pick,
                    onDismiss = close,
                    modifier = Modifier
                        .width(IntrinsicSize.Max)
                        .widthIn(min = 180.dp)
                        .glassShine(RoundedCornerShape(20.dp))
                        .padding(6.dp),
                    header = {},
                ) {
                    actions.forEach { item ->
                        val available = (item as? IconMenuItem)?.available ?: true
                        val hint = (item as? IconMenuItem)?.hint
                        // Unavailable items draw their icon and label at 38% alpha; the hint text
                        // keeps its normal colour.
                        val alpha = if (available) 1f else 0.38f
                        val itemDanger = (item as? IconMenuItem)?.danger ?: false
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .then(
                                    if (available) Modifier.clickable {
                                        // Closing first means the menu state is already Closed
                                        // when the item's action runs. Unavailable rows get no
                                        // clickable modifier, so they ignore clicks.
                                        close()
                                        item.onClick()
                                    } else Modifier,
                                )
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Items for which iconFor returns null skip both the icon and the 12dp
                            // spacer, so their label starts at the row padding.
                            iconFor(item)?.let { icon ->
                                Icon(
                                    icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = (if (itemDanger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                                        .copy(alpha = alpha),
                                )
                                Spacer(Modifier.width(12.dp))
                            }
                            Column {
                                AppText(
                                    item.label,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = (if (itemDanger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                                        .copy(alpha = alpha),
                                    maxLines = 1,
                                )
                                // Only an IconMenuItem with a non-null hint shows this second
                                // line.
                                if (hint != null) {
                                    AppText(
                                        hint,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Setting Closed makes the next Representation pass return at the status check, which removes
     * the popup.
     */
    private fun close(state: ContextMenuState) {
        state.status = ContextMenuState.Status.Closed
    }
}
