package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupHeading

@Composable
fun ComputersPage(
    client: HappierClient,
    prefs: AppPrefs,
    platform: SettingsPlatform,
    onComputer: (String) -> Unit,
    /** `null` — строки «Подключить компьютер» нет. */
    onConnect: (() -> Unit)? = null,
) {
    val machines by client.machines.collectAsState()
    prefs.version.collectAsState().value // слушаем изменения скрытых/переименованных, чтобы список сразу обновлялся
    val live = machines.values.filter { !it.revoked }

    // Это устройство среди живых компьютеров; пересчитывается при смене набора id.
    val currentId = remember(live.map { it.id }, platform) { currentMachineId(live, platform.localHost) }
    // Read on each recomposition, so a machine moves to the silent group only when something else
    // triggers a redraw.
    val now = System.currentTimeMillis()
    val sorted = MachineOrder.steady(live, currentId)

    // «Недавний» = active, это устройство ИЛИ был активен последние 14 суток;
    // остальное уходит в группу «молчащих».
    val hidden = prefs.hiddenMachines
    val (recent, silent) = sorted.partition {
        // 1209600000 ms is 14 × 86,400,000 ms, i.e. 14 days. Active machines and this device stay
        // recent however old activeAt is.
        it.active || it.id == currentId || now - it.activeAt < 1209600000L
    }
    val channel = rememberChannelNode()

    // Revoked machines are excluded, so an account with only revoked machines shows this
    // placeholder.
    if (live.isEmpty()) Group { NavRow(title = "Пока нет компьютеров", temporary = true) }
    if (recent.isNotEmpty()) Group {
        PresenceList(recent, currentId, channel, onComputer)
    }
    // Hiding applies only to the silent group. A hidden machine that becomes recent shows again
    // without being unhidden.
    val shownSilent = silent.filter { it.id !in hidden }
    // Свёрнуто по умолчанию.
    var unfolded by rememberSaveable { mutableStateOf(false) }
    if (shownSilent.isNotEmpty()) {
        GroupHeading(
            title = "Давно не на связи · ${shownSilent.size}",
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
            trailing = if (unfolded) "Свернуть" else "Показать",
            onTrailing = { unfolded = !unfolded },
        )
        if (unfolded) {
            Group(footer = "«Скрыть» убирает компьютер из этого списка на этом устройстве; из аккаунта он не уходит.") {
                SleepingList(shownSilent, onComputer, prefs)
            }
        }
    }
    // Counts only silent hidden machines, so the number matches what the silent group leaves out.
    val hiddenHere = silent.count { it.id in hidden }
    if (hiddenHere > 0) Group {
        // One tap unhides every machine at once; no per-machine list opens.
        NavRow(title = "Скрытые", value = "$hiddenHere", onClick = { prefs.unhideAllMachines() }, temporary = false)
    }
    if (onConnect != null) Group {
        NavRow(title = "Подключить компьютер", value = "→", onClick = onConnect, temporary = true)
    }
}
