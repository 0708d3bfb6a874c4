/*
 * Feeds the shared computer-setup wizard with the state of the local node. It collects the node's
 * view and the installer's state as Compose state, and keeps the agents flag, an error and a busy
 * flag in remembered state. nodeStep folds all of them into the one line and action the wizard
 * shows for the node. Installing goes through the node installer, which enables agents here when
 * it finishes; enabling on its own runs desktopComputerSetup in a coroutine with the same state
 * holders.
 */
package com.zenmerex.desktop.node

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.onboarding.ComputerSetupLive
import com.zenmerex.app.ui.onboarding.SetupWizard
import com.zenmerex.app.ui.settings.ConnectPhoneBlock
import com.zenmerex.desktop.DesktopContainer
import kotlinx.coroutines.launch
import java.io.File
import java.net.InetAddress

/**
 * The computer-setup wizard for the computer this app runs on: the node is downloaded and
 * installed here by the node installer, the agents are turned on here, and the checklist of
 * agents and speech modules follows.
 */
@Composable
fun DesktopComputerSetup(container: DesktopContainer, client: HappierClient) {
    val scope = rememberCoroutineScope()
    val view by container.nodeView.collectAsState()
    val setup by container.nodeInstaller.state.collectAsState()
    val on = remember { mutableStateOf<Boolean?>(container.desktopPrefs.agentsHere) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Re-read with every change of the node or the installer: installed() looks at the node's files.
    val installed = remember(view, setup) { container.node.installed() != null }
    // COMPUTERNAME is read first; without it the local host name is looked up, and the result is
    // null if that lookup fails.
    val localHost = remember { System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() }
    // The installer's completion turns agents on here for the given client.
    val install = { container.nodeInstaller.start(alreadyInstalled = installed) { container.enableAgentsHere(client) } }
    val enable = {
        if (!busy.value) {
            busy.value = true
            error.value = null
            scope.launch { desktopComputerSetup(container, on, error, busy) }
        }
    }
    ComputerSetupLive(
        client = client,
        localHost = localHost,
        installed = installed,
        nodeError = error.value ?: setup?.error,
        installNode = install,
        readLog = { File(it).readText() },
        phone = { done -> ConnectPhoneBlock(client, embedded = true, onJoined = done) },
        nodeStep = nodeStep(view.state, installed, on.value == true, busy.value, setup, install, enable),
    )
}

/** The node's line of the wizard: what the installer or the node is doing, and the one action that moves it on. */
internal fun nodeStep(
    state: NodeHost.State,
    installed: Boolean,
    agentsOn: Boolean,
    enabling: Boolean,
    setup: NodeInstaller.State?,
    install: () -> Unit,
    enable: () -> Unit,
): SetupWizard.NodeStep = when {
    // Checked top to bottom, so the installer outranks the node: a running install shows progress
    // even while the node reports a failure. Example: installed, agents on, not enabling, no
    // installer state and node phase Linking give Waiting with the linking text.
    setup != null && setup.working ->
        SetupWizard.NodeStep(SetupWizard.NodeStep.State.Going, nodeWords(state, null, setup), setup.percent)
    setup?.step == NodeInstaller.Step.Failed ->
        SetupWizard.NodeStep(SetupWizard.NodeStep.State.Failed, setup.error ?: "Не получилось", action = "Повторить", onAction = install)
    !installed ->
        SetupWizard.NodeStep(SetupWizard.NodeStep.State.Missing, "ZenmeRex на компьютере не установлен", action = "Установить", onAction = install)
    // Enabling comes before the agents check, so progress shows while the agents flag is still
    // off.
    enabling -> SetupWizard.NodeStep(SetupWizard.NodeStep.State.Going, "Включаю агентов…")
    !agentsOn ->
        SetupWizard.NodeStep(SetupWizard.NodeStep.State.Off, "Агенты на этом компьютере выключены", action = "Включить", onAction = enable)
    state.phase == NodeHost.Phase.Failed ->
        SetupWizard.NodeStep(SetupWizard.NodeStep.State.Failed, state.message ?: "ZenmeRex на компьютере остановился", action = "Повторить", onAction = enable)
    state.phase == NodeHost.Phase.Running ->
        SetupWizard.NodeStep(SetupWizard.NodeStep.State.Ready, "ZenmeRex на компьютере работает")
    else -> SetupWizard.NodeStep(
        SetupWizard.NodeStep.State.Waiting,
        if (state.phase == NodeHost.Phase.Linking) "Привязываю к аккаунту…" else "ZenmeRex на компьютере запускается…",
    )
}
