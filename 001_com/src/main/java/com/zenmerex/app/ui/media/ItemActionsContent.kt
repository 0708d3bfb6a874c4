/*
 * Composable object that draws a round button and an action menu for one play item. The button and
 * the menu share one MutableState<Boolean>: OpenMenuAction sets it to true and CloseMenuAction
 * sets it to false.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.MessageActionsMenu

internal class ItemActionsContent(
    private val item: PlayItem,
    private val rowActions: () -> List<MessageAction>,
    private val menuDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val rowActionsPassed = rowActions
        Box {
            RoundIconButton(
                onClick = OpenMenuAction(menuDelegate),
                contentDescription = "Действия: " + item.name,
                content = actionsIconContent(),
            )
            // Reading menuDelegate.value here makes the menu's open flag follow that state. The
            // actions are passed as the supplier lambda, not as a prebuilt list.
            MessageActionsMenu(
                open = menuDelegate.value,
                onDismiss = CloseMenuAction(menuDelegate),
                actions = rowActionsPassed,
            )
        }
    }
}
