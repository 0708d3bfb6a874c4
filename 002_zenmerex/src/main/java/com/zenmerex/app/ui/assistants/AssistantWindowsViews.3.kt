package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Public
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.CoroutineScope

@Composable
private fun networkRows(
    windows: AssistantWindows,
    enabled: Boolean,
    hue: Hue,
    place: PlaceWindowsWords,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<AssistantWindows?>,
    scope: CoroutineScope,
    client: HappierClient,
    assistantKey: String,
) {
    val networkOptions = windows.networkChoices().map {
        Option(it, it.title, it.subtitle)
    }
    if (enabled) {
        PickerRow(
            "Интернет",
            networkOptions,
            windows.network,
            icon = Icons.Outlined.Public,
            onPick = { pickNetwork(windows, place, enabled, scope, saving, failed, undo, client, assistantKey, it) },
            hue = hue,
        )
    } else {
        // When the assistant is disabled, the network choice is shown read-only as its title
        // instead of a picker.
        InfoRow("Интернет", windows.network.title)
    }
    RowDivider(true)
    val lan = windows.lan
    // null means the whole home network is open; an empty list means it is closed
    val lanCaption = when {
        lan == null -> "Устройства дома и ваша сеть Tailscale. Нужен открытый интернет"
        lan.isEmpty() -> "Закрыта"
        else -> "Открыты только: " + lan.joinToString(", ")
    }
    // The home-network switch is locked while the assistant is disabled or its internet access is
    // None, which matches the caption's note that open internet is needed.
    val networkEditable = enabled && windows.network != AssistantWindows.Network.None
    SwitchRow(
        "Домашняя сеть",
        lanCaption,
        enabled = networkEditable,
        icon = Icons.Outlined.Home,
        checked = windows.lan == null,
        hue = hue,
        onCheck = { on ->
            save(place, enabled, scope, saving, failed, undo, client, assistantKey) {
                // Turning the switch on stores null, which opens the whole home network. Turning
                // it off stores an empty list, which drops any listed devices rather than
                // restoring them.
                it.copy(lan = if (on) null else emptyList())
            }
        },
    )
}

@Composable
private fun modulesRow(
    windows: AssistantWindows,
    modulesCaption: String,
    enabled: Boolean,
    hue: Hue,
    place: PlaceWindowsWords,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    undo: MutableState<AssistantWindows?>,
    scope: CoroutineScope,
    client: HappierClient,
    assistantKey: String,
) {
    SwitchRow(
        "Подключённые модули",
        modulesCaption,
        enabled = enabled,
        checked = windows.modules == null,
        icon = Icons.Outlined.Extension,
        hue = hue,
        onCheck = { on ->
            save(place, enabled, scope, saving, failed, undo, client, assistantKey) {
                // The same null-versus-empty rule applies here. The switch is on only when modules
                // is null, and switching it off discards any listed modules.
                it.copy(modules = if (on) null else emptyList())
            }
        },
    )
}
