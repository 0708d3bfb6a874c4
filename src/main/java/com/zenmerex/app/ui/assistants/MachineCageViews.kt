package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.MachineCage
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowActionProgress
import com.zenmerex.app.ui.settings.isWindows
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Self-contained cage-on-computer status for Windows machine [machineId]: watches
 * the machine in [client], polls its sandbox state, shows [MachineCageView], and
 * reports each state change via [onChanged]. Renders nothing for non-Windows machines. */
@Composable
fun MachineCageGroup(
    client: HappierClient,
    machineId: String,
    hint: Boolean = false,
    onChanged: (MachineCage.State) -> Unit = {},
) {
    val machines by client.machines.collectAsState()
    val machine = machines[machineId] ?: return
    if (!machine.isWindows) return
    var status by remember(machineId) { mutableStateOf<MachineCage.Status?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on machine.active, so polling restarts when the machine goes on or offline, and prev
    // starts null again.
    LaunchedEffect(machineId, machine.active) {
        var prev: MachineCage.State? = null
        while (true) {
            val next = MachineCage.status(client, machineId)
            status = next
            // The first read after a restart only sets prev; onChanged fires on transitions, not
            // on the initial state.
            if (prev != null && next.state != prev) onChanged(next.state)
            prev = next.state
            // Polling continues only while setup is Running; any other state is treated as settled
            // and ends the loop.
            if (next.state != MachineCage.State.Running) break
            delay(3_000)
        }
    }
    // Nothing is drawn until the first status read completes.
    val s = status ?: return
    MachineCageView(s, machine.host, hint) {
        scope.launch {
            // Setup writes status directly, and the polling loop above has already stopped, so the
            // final state is reported here.
            val done = runCageSetup(client, machineId) { status = it }
            onChanged(done.state)
        }
    }
}

/** One-line cage status row for Windows machine [machineId]; tapping calls [onOpen]. */
@Composable
fun MachineCageRow(
    client: HappierClient,
    machineId: String,
    refresh: Int = 0,
    onOpen: () -> Unit,
) {
    val machines by client.machines.collectAsState()
    val machine = machines[machineId] ?: return
    if (!machine.isWindows) return
    var status by remember(machineId) { mutableStateOf<MachineCage.Status?>(null) }
    // Reads once with no polling; bumping refresh forces a fresh read.
    LaunchedEffect(machineId, machine.active, refresh) {
        status = MachineCage.status(client, machineId)
    }
    NavRow(
        "Песочница на этом компьютере",
        icon = Icons.Outlined.Shield,
        trailing = status?.let { MachineCage.title(it) } ?: "…",
        hue = Hue.Green,
        onClick = onOpen,
    )
}

/**
 * Enables the cage on machine [machineId], passing each status to [show] and
 * polling every 3 s while setup is running. Returns the final status.
 */
suspend fun runCageSetup(
    client: HappierClient,
    machineId: String,
    show: (MachineCage.Status) -> Unit,
): MachineCage.Status {
    // Shows Running before enable returns, so the row shows progress and the hint hides its button
    // during the call.
    show(MachineCage.Status(MachineCage.State.Running))
    var s = MachineCage.enable(client, machineId)
    show(s)
    // Example: enable returns Running, then the loop reads status every 3 s until a non-Running
    // state is returned.
    while (s.state == MachineCage.State.Running) {
        delay(3_000)
        s = MachineCage.status(client, machineId)
        show(s)
    }
    return s
}

/** Cage status for [host]: a setup notice when [hint] is set, otherwise a group
 * with the state and its action. */
@Composable
fun MachineCageView(
    status: MachineCage.Status,
    host: String,
    hint: Boolean,
    onStart: () -> Unit,
) {
    // Unsupported hides both the hint and the full group.
    if (status.state == MachineCage.State.Unsupported) return
    if (hint) {
        if (!status.needsSetup) return  // nothing to set up
        // Compact setup notice with an action button.
        val tone = status.state == MachineCage.State.Failed
        val action = when (status.state) {
            MachineCage.State.Running -> null // hide the button while it works
            MachineCage.State.Failed -> "Повторить"
            else -> "Включить песочницу на этом компьютере"
        }
        val text = if (status.state == MachineCage.State.NotSetUp)
            "Включите песочницу на этом компьютере — без неё ассистент не отвечает " +
                "группам в «Песочнице (проба)». Windows один раз спросит разрешение " +
                "на экране компьютера."
        else MachineCage.text(status)
        Notice(text, tone, action) { onStart() }
        return
    }
    Group("Песочница на этом компьютере", MachineCage.text(status)) {
        ActionItemRow(host + " · " + MachineCage.title(status)) {
            // While Running, a progress indicator replaces the action, so onStart cannot be tapped
            // again.
            if (status.state == MachineCage.State.Running) RowActionProgress()
            else MachineCage.action(status)?.let { RowActionButton(it, onClick = onStart) }
        }
    }
}
