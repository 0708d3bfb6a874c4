/*
 * Shows the remote-access notice switch only on the desktop: with no LocalDesktop container it
 * returns without drawing anything. The switch reads and writes
 * container.desktopPrefs.remoteAccessNotices and keeps a local copy in Compose state so the row
 * redraws when toggled.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.desktop.LocalDesktop

/**
 * The desktop's own protection rows: whether a corner notice tells when another device of the
 * account changes what it may do on this computer.
 */
@Composable
fun GeneralPrefsGroup() {
    val container = LocalDesktop.current ?: return
    var notices by remember { mutableStateOf(container.desktopPrefs.remoteAccessNotices) }
    SwitchRow(
        title = "Сообщать о доступе с других устройств",
        subtitle = "Уведомление в углу экрана, когда другое устройство получает или теряет доступ к этому компьютеру",
        checked = notices,
        icon = Icons.Outlined.NotificationsActive,
        hue = Hue.Red,
    ) {
        container.desktopPrefs.remoteAccessNotices = it
        // The value is read back from the prefs after writing, so the switch shows what the prefs
        // now hold rather than simply echoing the tap.
        notices = container.desktopPrefs.remoteAccessNotices
    }
}
