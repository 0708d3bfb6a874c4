package com.zenmerex.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.shell.ShellCommand
import java.awt.Window
import java.awt.event.KeyEvent

// Edit menu items of the title bar menu (undo, redo, cut, copy, paste, select all, search).
// Each item closes the menu first, then sends the matching Ctrl shortcut to the window.
@Composable
private fun MenuScope.EditMenuItems(window: Window, command: (ShellCommand) -> Unit, close: () -> Unit) {
    // Each shortcut label matches the key code sent below; keep the two in step when changing an
    // item.
    Item("Отменить", "Ctrl+Z", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_Z)
    })
    Item("Повторить", "Ctrl+Y", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_Y)
    })
    // Dividers split history, clipboard and search groups.
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    Item("Вырезать", "Ctrl+X", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_X)
    })
    Item("Копировать", "Ctrl+C", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_C)
    })
    Item("Вставить", "Ctrl+V", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_V)
    })
    Item("Выделить всё", "Ctrl+A", onClick = {
        close()
        sendCtrl(window, KeyEvent.VK_A)
    })
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    // Unlike the items above, search goes through the shell command callback; the Ctrl+K text is
    // only a label, and no key event is sent.
    Item("Поиск по чатам", "Ctrl+K", onClick = {
        close()
        command(ShellCommand.Search)
    })
}
