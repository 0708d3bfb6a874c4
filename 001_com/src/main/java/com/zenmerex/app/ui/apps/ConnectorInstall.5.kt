package com.zenmerex.app.ui.apps

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readStep(step: MutableState<Int>): Int = step.value

private fun writeStep(step: MutableState<Int>, value: Int) {
    step.value = value
}

private fun readLog(log: MutableState<Pair<String, String>?>): Pair<String, String>? = log.value

private fun writeLog(log: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    log.value = value
}

private fun readMachines(machines: State<Map<String, MachineInfo>>): Map<String, MachineInfo> = machines.value

/**
 * Общее для «поставить» и «повторить ошибку»: дёргает установку на каждой машине и пишет
 * итоги обратно в [outcomes].
 */
private fun runInstall(
    preview: InstallPreview?,
    outcomes: SnapshotStateMap<String, Part<MachineConnectors.InstallOutcome>>,
    scope: CoroutineScope,
    client: HappierClient,
    name: String,
    values: SnapshotStateMap<String, String>,
    targets: List<Pair<MachineInfo, Set<String>>>,
) {
    // В режиме предпросмотра ничего не ставится.
    if (preview != null) return
    for ((machine, shells) in targets) {
        // Read the previous success before the entry is switched to Loading below; otherwise there
        // would be nothing left to merge a retry into.
        val before = (outcomes[machine.id] as? Part.Ok<MachineConnectors.InstallOutcome>)?.value
        // Set synchronously so the machine shows as loading before the coroutine runs.
        outcomes[machine.id] = Part.Loading
        scope.launch {
            // A failure replaces the whole entry, so any earlier successful results for this
            // machine are dropped.
            outcomes[machine.id] =
                runCatching { MachineConnectors.install(client, machine.id, name, shells.toList(), values.toMap()) }
                    .fold(
                        { now ->
                            // Прежний удачный итог сливается с новым: свежие результаты по шеллу
                            // заменяют старые, журналы складываются.
                            val merged = if (before == null) {
                                now
                            } else {
                                // If before has shells A and B and now has B, the merged results
                                // are A from before followed by B from now. Status falls back to
                                // the earlier one when the new one is null.
                                now.copy(
                                    results = before.results.filter { b -> now.results.none { it.shell == b.shell } } + now.results,
                                    status = now.status ?: before.status,
                                    log = before.log + now.log,
                                )
                            }
                            Part.Ok(merged)
                        },
                        { Part.Failed(ErrorText.of(it, "Не получилось")) },
                    )
        }
    }
}

private fun setLogEntry(log: MutableState<Pair<String, String>?>, host: String, text: String) {
    writeLog(log, host to text)
}

private fun startInstall(
    picked: List<Pair<MachineInfo, *>>,
    step: MutableState<Int>,
    chosen: SnapshotStateMap<String, Set<String>>,
    preview: InstallPreview?,
    outcomes: SnapshotStateMap<String, Part<MachineConnectors.InstallOutcome>>,
    scope: CoroutineScope,
    client: HappierClient,
    name: String,
    values: SnapshotStateMap<String, String>,
) {
    // The step advances even in preview mode, where runInstall returns without installing.
    writeStep(step, 3)
    runInstall(
        preview, outcomes, scope, client, name, values,
        picked.map { (m, _) -> m to (chosen[m.id] ?: emptySet()) },
    )
}

private fun retryInstall(
    failed: List<Pair<MachineInfo, Set<String>>>,
    preview: InstallPreview?,
    outcomes: SnapshotStateMap<String, Part<MachineConnectors.InstallOutcome>>,
    scope: CoroutineScope,
    client: HappierClient,
    name: String,
    values: SnapshotStateMap<String, String>,
) {
    runInstall(preview, outcomes, scope, client, name, values, failed)
}

private fun reportFirstOk(
    picked: List<Pair<MachineInfo, *>>,
    onDone: (machineId: String?, key: String?) -> Unit,
    outcomes: SnapshotStateMap<String, Part<MachineConnectors.InstallOutcome>>,
) {
    // Первая машина, где хотя бы один шелл встал успешно.
    val first = picked
        .firstNotNullOfOrNull { (m, _) ->
            (outcomes[m.id] as? Part.Ok<MachineConnectors.InstallOutcome>)
                ?.value
                ?.takeIf { o -> o.results.any { it.ok } }
                ?.let { m.id to it.key }
        }
    // Machines are checked in picked order. If none has a successful shell, both arguments are
    // null.
    onDone(first?.first, first?.second)
}

private fun setMachineChosen(chosen: MutableMap<String, Set<String>>, m: MachineInfo, can: Set<String>, on: Boolean) {
    // Turning a machine on selects every shell in can, and turning it off clears them all.
    chosen[m.id] = if (on) can else emptySet()
}

private fun toggleShell(
    chosen: MutableMap<String, Set<String>>,
    m: MachineInfo,
    mine: Set<String>,
    sh: MachineConnectors.InstallShell,
    on: Boolean,
) {
    // Adding a present id or removing an absent one leaves the set unchanged.
    chosen[m.id] = if (on) mine + sh.id else mine - sh.id
}
