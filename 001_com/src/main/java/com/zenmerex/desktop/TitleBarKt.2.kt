package com.zenmerex.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.shell.ShellCommand

// Items of the title bar menu: chat and tab navigation, zoom, theme and settings.
@Composable
private fun MenuScope.titleBarExtendedMenu(
    panelDelegate: State<Boolean>,
    container: DesktopContainer,
    command: (ShellCommand) -> Unit,
    close: () -> Unit,
) {
    // Reading panelDelegate.value here recomposes the menu when the panel state changes, so the
    // item's mark follows it.
    Item("Панель чатов", "Ctrl+\\", panelDelegate.value) {
        close()
        command(ShellCommand.TogglePanel)
    }
    Item("Следующий чат", "Alt+↓") {
        close()
        command(ShellCommand.NextChat)
    }
    Item("Предыдущий чат", "Alt+↑") {
        close()
        command(ShellCommand.PreviousChat)
    }
    Item("Новая вкладка", "Ctrl+T") {
        close()
        command(ShellCommand.NewTab)
    }
    Item("Следующая вкладка", "Ctrl+Tab") {
        close()
        command(ShellCommand.NextTab)
    }
    Item(
        "Предыдущая вкладка",
        "Ctrl+Shift+Tab",
    ) {
        close()
        command(ShellCommand.PreviousTab)
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
    )
    // Zoom in and out keep the menu open; resetting closes it.
    Item("Крупнее", "Ctrl+=") {
        // Passing 1 or -1 steps the size up or down; 0 is the reset used by the normal-size item.
        zoom(container.prefs, 1)
    }
    Item("Мельче", "Ctrl+−") {
        zoom(container.prefs, -1)
    }
    Item("Обычный размер", "Ctrl+0") {
        close()
        zoom(container.prefs, 0)
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
    )
    // An item is marked when its mode equals the stored themeMode. Choosing one closes the menu
    // and writes that mode to container.prefs.
    listOf(
        ThemeMode.System to "Тема как в Windows",
        ThemeMode.Light to "Светлая тема",
        ThemeMode.Dark to "Тёмная тема",
    ).forEach { (mode, label) ->
        Item(
            label = label,
            selected = container.prefs.themeMode == mode,
        ) {
            close()
            container.prefs.themeMode = mode
        }
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
    )
    Item("Настройки", "Ctrl+,") {
        close()
        command(ShellCommand.Settings)
    }
}
