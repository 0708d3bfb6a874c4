package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineDoctor
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone

/**
 * Machine-doctor checkup: the 'Проверить и починить' bottom sheet and the shared
 * [MachineDoctorList] that renders the [MachineDoctor] finding list. The async run
 * lives in [rememberMachineDoctor].
 */

/**
 * Holds the async machine-doctor run for one machine id. Re-keyed on [machineId]
 * (and on a user-requested [DoctorHandle.recheck]); nothing runs for a null id or
 * a machine that is not online.
 */
@Composable
internal fun rememberMachineDoctor(client: HappierClient, machineId: String?, online: Boolean): DoctorHandle {
    // Keyed on the machine id, so switching machines drops the previous result and starts again
    // from Checking. For a null id or an offline machine the state stays at this initial Checking,
    // because the effect returns early.
    val state = remember(machineId) { mutableStateOf<DoctorState>(DoctorState.Checking) }
    // The round counter also resets per machine, so the first run on a newly shown machine is
    // always check-only (fix = false).
    val round = remember(machineId) { mutableIntStateOf(0) }
    // A change to any key cancels the running check and starts a new one: switching machine, going
    // online or offline, or a recheck bumping the round.
    LaunchedEffect(machineId, online, round.intValue) {
        if (machineId == null || !online) return@LaunchedEffect
        // Resetting here makes a recheck show the progress row again instead of leaving the
        // previous result on screen while the new run is in flight.
        state.value = DoctorState.Checking
        // Every round after the first one is a re-check requested by the user.
        state.value = when (val r = MachineDoctor.run(AgentInstall.calls(client, machineId), recheck = round.intValue > 0)) {
            is MachineDoctor.Outcome.Done -> {
                val items = MachineDoctor.items(r)
                DoctorState.Done(items, MachineDoctor.summary(items))
            }
            MachineDoctor.Outcome.Unsupported -> DoctorState.Unsupported
            is MachineDoctor.Outcome.Failed -> DoctorState.Failed(r.message)
        }
    }
    // The recheck lambda only bumps the round. That restarts the effect with round > 0, so every
    // user-requested recheck runs with fix enabled.
    return DoctorHandle(state.value, { round.intValue++ })
}

/**
 * Renders the doctor checklist for any [DoctorState]: a row while checking, a
 * plain note when the check is unsupported, the failure banner, or the item list
 * + re-check. [onlyTrouble] keeps only problem and warning items and renders
 * nothing while checking, when unsupported or when no item is in trouble.
 */
@Composable
internal fun MachineDoctorList(state: DoctorState, onRecheck: () -> Unit, onlyTrouble: Boolean = false) {
    when (state) {
        // In trouble-only mode, Checking and Unsupported render nothing. A Failed state is still
        // shown as a banner in both modes.
        DoctorState.Checking -> if (!onlyTrouble) Group { ActivityProgressRow(label = "Проверяю компьютер…") }
        DoctorState.Unsupported -> if (!onlyTrouble) Group { AppText("Проверка появится, пока компьютер онлайн.", muted = true) }
        is DoctorState.Failed -> Notice(
            state.message,
            true,
            actionLabel = "Проверить снова",
            onAction = onRecheck,
            eyebrow = if (onlyTrouble) "Проверка компьютера" else null,
        )
        is DoctorState.Done -> {
            // Trouble-only mode keeps Problem and Warn items and drops every other status.
            val shown = if (onlyTrouble) state.items.filter { it.status == MachineDoctor.Status.Problem || it.status == MachineDoctor.Status.Warn } else state.items
            // An early return from a composable emits nothing for this state.
            if (onlyTrouble && shown.isEmpty()) return // comfortable machine — say nothing
            Column(Modifier.fillMaxWidth().testTag("machine-doctor"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (!onlyTrouble || shown.isNotEmpty()) {
                    Notice(
                        state.summary,
                        icon = if (shown.all { it.status != MachineDoctor.Status.Problem && it.status != MachineDoctor.Status.Warn }) Icons.Outlined.CheckCircle else null,
                        tone = when {
                            // Problem outranks Warn. For example, one Warn item plus one Problem
                            // item gives a Danger summary.
                            shown.any { it.status == MachineDoctor.Status.Problem } -> NoticeTone.Danger
                            shown.any { it.status == MachineDoctor.Status.Warn } -> NoticeTone.Warning
                            else -> NoticeTone.Accent
                        },
                        eyebrow = if (onlyTrouble) "Проверка компьютера" else null,
                    )
                }
                shown.forEach { item ->
                    Notice(
                        item.text,
                        icon = when (item.status) {
                            MachineDoctor.Status.Problem -> Icons.Outlined.ErrorOutline
                            MachineDoctor.Status.Warn -> Icons.Outlined.WarningAmber
                            else -> Icons.Outlined.Info
                        },
                        tone = when (item.status) {
                            MachineDoctor.Status.Problem -> NoticeTone.Danger
                            MachineDoctor.Status.Warn -> NoticeTone.Warning
                            else -> NoticeTone.Accent
                        },
                        eyebrow = item.title,
                    )
                }
                Group { ActionRow("Проверить снова", Icons.Outlined.Refresh, onClick = onRecheck) }
            }
        }
    }
}

/**
 * The "Проверить и починить" sheet: runs the machine doctor for the computer and
 * shows its checklist with a re-check action.
 */
@Composable
fun MachineDoctorSheet(client: HappierClient, m: MachineInfo, onDismiss: () -> Unit) {
    // The machine's active flag is passed as the online flag, so an inactive machine never starts
    // a check.
    val doctor = rememberMachineDoctor(client, m.id, m.active)
    AdaptiveSheet(onDismiss) {
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Проверить и починить «${m.host}»", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
            MachineDoctorList(doctor.state, doctor.recheck)
        }
    }
}

/** A row with a small spinner beside [label], for work still going on. */
@Composable
internal fun ActivityProgressRow(label: String) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        androidx.compose.material3.CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        AppText(label, Modifier.padding(start = 12.dp), muted = true)
    }
}
