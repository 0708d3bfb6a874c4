package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppDialogTextButton
import com.zenmerex.app.ui.shell.ShellCommand
import java.awt.Window

// Title bar of the main window: navigation buttons, the menus and the window buttons.
// It also reports its bounds to the title-bar hit test and shows the About dialog.
@Composable
fun TitleBar(
    window: Window?,
    state: WindowState,
    container: DesktopContainer,
    onHide: () -> Unit,
    onClose: () -> Unit,
    onQuit: () -> Unit,
    onHelp: () -> Unit,
    initialMenu: String? = null,
) {
    val density = LocalDensity.current
    val hits = LocalTitleBarHits.current
    val nav by container.inbox.navigation.collectAsState()
    val panel by container.inbox.panelVisible.collectAsState()
    val about = remember { mutableStateOf(false) }
    // initialMenu is read only on first composition; later changes to the argument are ignored
    // because remember has no key.
    val openMenu = remember { mutableStateOf(initialMenu) }
    // Keyed on container so the handler is rebuilt only when the container changes, and the menus
    // and buttons get the same lambda across recompositions.
    val command = remember(container) { { command: ShellCommand -> handleShellCommand(container, command) } }
    Row(
        Modifier.fillMaxWidth().height(40.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .onGloballyPositioned {
                with(density) {
                    // Replaces the whole list on every layout pass, so only the bar's current
                    // bounds in window pixels are kept.
                    hits.value = listOf(
                        DesktopHitArea(
                            it.positionInWindow().x,
                            it.positionInWindow().y,
                            it.size.width.toFloat(),
                            it.size.height.toFloat(),
                        ),
                    )
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(8.dp))
        // Back gets nav.first and Forward gets nav.second from the navigation pair.
        BarIcon("back", Icons.AutoMirrored.Outlined.ArrowBack, "Назад · Alt+←", nav.first) { command(ShellCommand.Back) }
        BarIcon("forward", Icons.AutoMirrored.Outlined.ArrowForward, "Вперёд · Alt+→", nav.second) { command(ShellCommand.Forward) }
        // The tooltip text follows the panel state, while the shortcut stays the same.
        BarIcon("panel", Icons.Outlined.ViewSidebar, if (panel) "Скрыть чаты · Ctrl+\\" else "Показать чаты · Ctrl+\\") { command(ShellCommand.TogglePanel) }
        Spacer(Modifier.width(6.dp))
        Menu("Файл", openMenu.value) { close -> fileMenuItems(command, window, container, onHide, onQuit, this, close) }
        Menu("Правка", openMenu.value) { close -> editMenuItems(window, command, this, close) }
        Menu("Вид", openMenu.value) { close -> viewMenuItems(command, container, panel, this, close) }
        Menu("Справка", openMenu.value) { close -> helpMenuItems(onHelp, about, this, close) }
        // Takes all leftover width so the window buttons sit at the right edge.
        Spacer(Modifier.weight(1f))
        WindowButtons(state, onClose, "main", hits = hits)
    }
    // helpMenuItems receives this flag to open the dialog; both the dismiss request and the Close
    // button reset it.
    if (about.value) AlertDialog(
        { about.value = false },
        confirmButton = { AppDialogTextButton("Закрыть") { about.value = false } },
        title = { Text("Onyx") },
        text = { Text("Настольный клиент Onyx. Версия 1.0 (build 1)") },
    )
}
