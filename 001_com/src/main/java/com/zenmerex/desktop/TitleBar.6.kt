package com.zenmerex.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.shell.ShellCommand
import java.awt.Frame
import java.awt.Window

// Entries of the title bar's menu: new chat, attaching files, pasting,
// hiding to tray, and quitting. Each entry runs the shared close action
// before its own work.
@Composable
private fun MenuScope.DesktopTitleMenu(
    close: () -> Unit,
    window: Window,
    container: DesktopContainer,
    command: (ShellCommand) -> Unit,
    onHide: () -> Unit,
    onQuit: () -> Unit,
) {
    Item("Новый чат", "Ctrl+N") {
        close()
        command(ShellCommand.NewChat)
    }
    Item("Прикрепить файлы…") {
        close()
        // A window that is not a Frame passes null as the dialog owner.
        val files = com.zenmerex.desktop.DesktopDialogs.pickFiles(window as? Frame, false)
        // An empty pick, such as a cancelled dialog, keeps the current attachments; otherwise the
        // list is replaced, not appended to.
        if (files.isNotEmpty()) container.inbox.attachments.value = files.map { FileSource(it) }
    }
    Item("Вставить из буфера", "Ctrl+V") {
        close()
        // Any failure reading the clipboard is treated as no files, so clipboard errors do not
        // escape this entry.
        val files = runCatching { com.zenmerex.desktop.DesktopClipboard.files(com.zenmerex.desktop.DesktopPaths.spoolDir) }
            .getOrDefault(emptyList())
        if (files.isNotEmpty()) container.inbox.attachments.value = files.map { FileSource(it) }
    }
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    Item("Спрятать в трей", "Ctrl+W") {
        close()
        onHide()
    }
    Item("Выйти", "Ctrl+Q") {
        close()
        onQuit()
    }
}
