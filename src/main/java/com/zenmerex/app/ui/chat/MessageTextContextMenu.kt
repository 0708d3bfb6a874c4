/*
 * Supplies a text context menu for chat messages whose items depend on the selection: blank
 * selected text falls back to the message's own items, and otherwise copy and ask-in-chat entries
 * are offered.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.QuestionAnswer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.zenmerex.desktop.IconMenuItem

class MessageTextContextMenu(
    private val messageItems: State<() -> List<ContextMenuItem>>,
    private val ask: State<((String) -> Unit)?>,
) : TextContextMenu {
    @Composable
    override fun Area(textManager: TextContextMenu.TextManager, state: ContextMenuState, content: @Composable (() -> Unit)) {
        // Выделение и состояния читаются при каждом открытии меню, а не при запоминании.
        val menuItems: () -> List<ContextMenuItem> = remember(textManager, messageItems, ask) {
            {
                val text = textManager.selectedText.text
                // Blank includes whitespace-only selections, so selecting "  " shows the message
                // items.
                if (text.isBlank()) messageItems.value()
                else {
                    // Copy appears only when the text manager offers a copy action that is
                    // enabled.
                    val copyItem = textManager.copy?.takeIf { it.enabled }?.let { copy ->
                        IconMenuItem("Копировать", Icons.Outlined.ContentCopy) { copy.execute() }
                    }
                    // A null ask handler leaves this entry out; otherwise the entry submits the
                    // selected text as it was read when the menu was built.
                    val askItem = ask.value?.let { submit ->
                        IconMenuItem("Спросить в чате", Icons.Outlined.QuestionAnswer) { submit(text) }
                    }
                    // Either entry may be absent, so this list can be empty.
                    listOfNotNull(copyItem, askItem)
                }
            }
        }
        ContextMenuArea(items = menuItems, state = state, content = content)
    }
}
