package com.zenmerex.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.TextButton
import java.awt.Desktop
import java.io.File

/**
 * Square icon button of the title bar. Its area is registered for hit-testing under [key].
 */
@Composable
private fun BarIcon(
    key: String,
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clip comes before clickable so the press indication stays inside the rounded corners.
    Box(
        Modifier
            .hitArea(key)
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled icon is drawn at 35% alpha.
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
                .copy(alpha = if (enabled) 1f else 0.35f),
        )
    }
}

@Composable
private fun aboutTextButton(aboutDelegate: MutableState<Boolean>) {
    // Remembered without keys, so the lambda keeps writing to the first aboutDelegate passed to
    // this composable.
    val bump = remember { { aboutDelegate.value = false } }
    TextButton(
        onClick = bump,
    ) {
        Text("OK")
    }
}

@Composable
private fun titleBarMenuContent(
    onHelp: () -> Unit,
    aboutDelegate: MutableState<Boolean>,
    menu: MenuScope,
    close: () -> Unit,
) {
    // The menu is closed before the action runs; keyed on both lambdas so a new close or onHelp is
    // picked up.
    val helpAction = remember(close, onHelp) { { close(); onHelp() } }
    menu.Item("Горячие клавиши", shortcut = "Ctrl+/", onSelected = helpAction)

    val newAction = remember(close) { { close(); com.zenmerex.app.core.update.UpdateCenter.showHistory() } }
    menu.Item("Что нового", onSelected = newAction)

    // Opening the logs folder may fail (no desktop support, missing folder); the failure is ignored.
    val logAction: () -> Unit = remember(close, menu) {
        { close(); menu.runCatching { Desktop.getDesktop().open(File(DesktopPaths.dataDir, "logs")) } }
    }
    menu.Item("Открыть журнал", onSelected = logAction)

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

    // Sets the flag that aboutTextButton sets back to false.
    val aboutAction = remember(close) { { close(); aboutDelegate.value = true } }
    menu.Item("О ZenmeRex", onSelected = aboutAction)
}
