/*
 * Shows which actions other devices of the account may take on this computer, and lets the user
 * change them. Both composables read and write through RemoteAccess under the node's root folder.
 * The summary row keeps its own copy of every setting's level and re-reads it on a five-second
 * loop. The detail screen reads the levels once, saves each pick with setMode and updates its copy
 * only when the save succeeds. It also shows the last 20 journal entries, which are read again
 * after every successful save.
 */
package com.zenmerex.desktop.node

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.desktop.DesktopContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The row on this computer's page that sums up what other devices may do here; a tap opens
 * [ThisComputerSecurity].
 */
@Composable
fun ThisComputerSecurityRows(container: DesktopContainer, onOpen: () -> Unit) {
    // A map from every Setting to its current Mode, refreshed every five seconds, so the subtitle
    // follows changes made elsewhere.
    val modes = rememberRemoteModes(container)
    // Only the settings that let something through are named.
    val open = modes.filterValues { it != RemoteAccess.Mode.Off }.keys.map { it.title }
    NavRow(
        title = "Доступ с других устройств",
        subtitle = if (open.isEmpty()) "Всё закрыто" else open.joinToString(", "),
        icon = Icons.Outlined.Security,
        hue = Hue.Red,
        onClick = onOpen,
    )
}

/** What other devices of the account may do on this computer: one picker per [RemoteAccess.Setting]. */
@Composable
fun ThisComputerSecurity(container: DesktopContainer) {
    val root = container.node.root
    // Read synchronously on first composition and kept while this screen stays composed; it is not
    // polled here, so it changes only through the picker below.
    var modes by remember { mutableStateOf(RemoteAccess.Setting.entries.associateWith { RemoteAccess.mode(root, it) }) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on modes, so each successful save builds a new map and causes the journal to be read
    // again.
    val journal by remember(modes) { mutableStateOf(RemoteAccess.journal(root, 20)) }
    Group(title = "Доступ с других устройств") {
        RemoteAccess.Setting.entries.forEachIndexed { i, setting ->
            if (i > 0) RowDivider()
            // The picker's selection is the stored mode. When setMode throws, modes keeps the old
            // value, so the picker stays on it and the message appears below the group. A later
            // successful save clears the message.
            PickerRow(
                setting.title,
                setting.modes.map { (mode, what) -> Option(mode, mode.title, what) },
                modes.getValue(setting),
            ) { mode ->
                runCatching { RemoteAccess.setMode(root, mode, setting) }
                    .onSuccess { error = null; modes = modes + (setting to mode) }
                    .onFailure { error = "Не сохранилось: ${it.message}" }
            }
        }
    }
    error?.let { Notice(text = it, error = true) }
    if (journal.isNotEmpty()) {
        Group(title = "Последние запросы") {
            journal.forEachIndexed { i, e ->
                if (i > 0) RowDivider()
                AppText(RemoteAccess.describe(e.what, e.detail) + " — " + RemoteAccess.outcomeText(e.outcome))
            }
        }
    }
}

/** The current level of every setting, re-read every 5 seconds: another device or the node may change the files. */
@Composable
private fun rememberRemoteModes(container: DesktopContainer): Map<RemoteAccess.Setting, RemoteAccess.Mode> {
    val root = container.node.root
    var modes by remember { mutableStateOf(RemoteAccess.Setting.entries.associateWith { RemoteAccess.mode(root, it) }) }
    // Keyed on root, so the loop restarts if the root changes and stops when the row leaves the
    // composition. The first pass repeats the synchronous read from remember, but this time the
    // files are read on the IO dispatcher.
    LaunchedEffect(root) {
        while (true) {
            modes = withContext(Dispatchers.IO) { RemoteAccess.Setting.entries.associateWith { RemoteAccess.mode(root, it) } }
            delay(5_000)
        }
    }
    return modes
}
