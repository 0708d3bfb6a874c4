package com.zenmerex.app.ui.apps

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Загружает план установки для машины [m] и кладёт результат в [plans].
 * Для первой машины ([first]) сразу отмечает в [chosen] все оболочки,
 * которые можно выбрать.
 */
internal suspend fun loadInstallPlan(
    plans: SnapshotStateMap<String, Part<MachineConnectors.InstallPlan>>,
    m: MachineInfo, client: HappierClient, name: String,
    first: MachineInfo?,
    chosen: SnapshotStateMap<String, Set<String>>,
) {
    // A thrown error is stored as Failed for this machine instead of reaching the caller.
    val res = runCatching { MachineConnectors.installPlan(client, m.id, name) }
    plans[m.id] = res.fold(
        { Part.Ok(it) },
        { Part.Failed(ErrorText.of(it, "План не прочитался")) },
    )
    // Preselection only happens when the plan loaded and only for the first machine. When first is
    // null, nothing is preselected.
    res.getOrNull()?.let { plan ->
        if (m.id == first?.id) {
            chosen[m.id] = plan.shells.filter { it.choosable }.map { it.id }.toSet()
        }
    }
}
