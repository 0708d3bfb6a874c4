package com.zenmerex.app.ui.onboarding

import com.zenmerex.app.core.model.MachineInfo
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentInstalls
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.settings.MachineModules
import com.zenmerex.app.ui.settings.currentMachineId
import com.zenmerex.app.ui.settings.isWindows
import com.zenmerex.app.ui.settings.rememberMachineDoctor
import com.zenmerex.app.ui.settings.rememberMachineModules
import com.zenmerex.app.ui.settings.rememberMyVoice
import com.zenmerex.app.ui.settings.rememberNow
import com.zenmerex.app.ui.settings.MyVoiceSheet
import com.zenmerex.app.ui.term.MachineSignInSheet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Общие проверки подключения компьютера.
 */
object ComputerSetup {
    /** Состояние ZenmeRex на компьютере. */
    enum class Node { Missing, Starting, Online }

    /** ИИ-агенты, которые ставятся на компьютер. */
    val AGENTS = setOf("claude", "codex")

    /** id «этого компьютера». */
    const val THIS = "this-computer"
    // Готово ли подключение компьютера.
    val complete = MutableStateFlow(false)

    /**
     * Установлен ли ZenmeRex на компьютере и на связи ли он.
     */
    fun node(installed: Boolean, machine: MachineInfo?): Node =
        when {
            // Checked first, so an uninstalled ZenmeRex is Missing even if the machine reports
            // active.
            !installed -> Node.Missing
            // A null machine or an inactive one falls through to Starting.
            machine?.active == true -> Node.Online
            else -> Node.Starting
        }

    /** Что пишем, пока ждём подключения; на связи — ничего. */
    fun waiting(node: Node): String? = when (node) {
        Node.Missing -> "Сначала установите ZenmeRex на компьютер — эти строки оживут сами."
        Node.Starting -> "ZenmeRex на компьютере подключается — эти строки оживут сами."
        // Online yields null, so callers show no waiting text.
        Node.Online -> null
    }
}

/**
 * Setup wizard for the computer this app runs beside: picks the current
 * machine and publishes whether its setup is complete to
 * [ComputerSetup.complete].
 */
@Composable
fun ComputerSetupLive(
    client: HappierClient,
    localHost: String?,
    installed: Boolean,
    nodeError: String?,
    installNode: (() -> Unit)? = null,
    readLog: ((String) -> String)? = null,
    phone: (@Composable ((String) -> Unit) -> Unit)? = null,
    nodeStep: SetupWizard.NodeStep,
) {
    val machines by client.machines.collectAsState()
    val machine = currentMachineId(machines.values, localHost, true)?.let(machines::get)
    val node = ComputerSetup.node(installed, machine)
    ComputerSetupWizard(
        client = client,
        m = machine,
        node = node,
        nodeError = nodeError,
        nodeStep = nodeStep,
        installNode = installNode,
        readLog = readLog,
        phone = phone,
        onComplete = { ComputerSetup.complete.value = it },
    )
}

@Composable
fun ComputerSetupWizard(
    client: HappierClient,
    m: MachineInfo?,
    node: ComputerSetup.Node,
    nodeError: String?,
    nodeStep: SetupWizard.NodeStep,
    installNode: (() -> Unit)? = null,
    readLog: ((String) -> String)? = null,
    phone: (@Composable ((String) -> Unit) -> Unit)? = null,
    onComplete: (Boolean) -> Unit = {},
) {
    // Online requires a known machine, so code guarded by this can use `m` as non-null.
    val online = node == ComputerSetup.Node.Online && m != null
    // Plans are kept per machine; before a machine is known they live
    // under "this-computer".
    val key = m?.id ?: "this-computer"
    val plans by client.setupPlans.plans.collectAsState()
    // Once the machine is known, a plan made before it showed up is
    // copied over to its id, unless it already has one.
    LaunchedEffect(m?.id) {
        // Reads the flow's current value rather than the collected state, so the check sees the
        // latest plans when the effect runs.
        val early = client.setupPlans.plans.value["this-computer"]
        if (m != null && early != null && client.setupPlans.plans.value[m.id] == null) {
            client.setupPlans.update(m.id) { early }
        }
    }
    // Falls back to the early plan until the copy lands, then to an empty plan.
    val plan = plans[key] ?: plans["this-computer"] ?: SetupPlans.Plan()
    val jobs by client.agentInstalls.jobs.collectAsState()
    // Agents are detected again whenever a sign-in sheet is dismissed
    // (`asked`) or an install job on this machine ends (`ended`).
    var terminal by remember { mutableStateOf<TerminalLaunch?>(null) }
    var asked by remember { mutableIntStateOf(0) }
    // Keyed on the machine id, so results for one machine never show for another.
    val found = remember(m?.id) { mutableStateMapOf<String, AgentTools.Found>() }
    // Counts finished jobs on this machine; a job that runs and ends again changes the count, so
    // detection reruns after each finish (e.g. 2 ended and 1 running gives 2, then 3 once it
    // finishes).
    val ended = jobs.values.count { it.key.machineId == m?.id && !it.running }
    LaunchedEffect(m?.id, online, asked, ended) {
        if (m == null || !online) return@LaunchedEffect
        // A failed request keeps what was found before.
        val detected = try {
            AgentTools.detect(
                client,
                m.id,
                refresh = true,
                ids = SetupWizard.AGENTS.map { it.id },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the effect still stops when its keys change; only other
            // failures are swallowed.
            throw e
        } catch (e: Exception) {
            null
        }
        // putAll merges, so tools missing from this result keep their earlier entry.
        detected?.let(found::putAll)
    }
    val machineModules = m?.let { rememberMachineModules(client, it.id, online = it.active) }
    val rows = SetupWizard.Item.entries.associateWith { item ->
        if (item.agent) {
            SetupWizard.agentRow(item, online, found[item.id], jobFor(m, jobs, item), plan)
        } else {
            SetupWizard.speechRow(online, machineModules?.status, plan, m?.platform, item)
        }
    }
    val complete = SetupWizard.complete(online, rows, phone != null, plan)
    // Also reports the first value, not only changes.
    LaunchedEffect(complete) { onComplete(complete) }
    // While a row waits for sign-in, detection repeats every 15 seconds.
    val signInWaits = rows.values.any { it is SetupWizard.Row.SignIn }
    LaunchedEffect(m?.id, online, signInWaits) {
        // The delay comes first because the effect above has already detected once for the current
        // keys.
        while (signInWaits && m != null && online) {
            delay(15_000)
            val detected = try {
                AgentTools.detect(
                    client,
                    m.id,
                    refresh = true,
                    ids = SetupWizard.AGENTS.map { it.id },
                )
            } catch (e: CancellationException) {
                // Rethrown so leaving sign-in wait or changing machine ends this loop.
                throw e
            } catch (e: Exception) {
                null
            }
            detected?.let(found::putAll)
        }
    }
    // When each item's install was last started, so it is not started
    // again within 30 seconds.
    val asking = remember { mutableStateMapOf<SetupWizard.Item, Long>() }
    // Installs start only once the user has started the plan.
    val next = if (plan.started && online) SetupWizard.next(rows) else emptyList()
    // Keyed on the list itself, so it runs again only when the set of next items changes, not on
    // every recomposition.
    LaunchedEffect(next) {
        val nowMs = System.currentTimeMillis()
        for (item in next) {
            val last = asking[item]
            // A never-started item counts as started at 0, so it passes at once; started at
            // 100_000 ms, it is skipped at 120_000 and started again after 130_000.
            if (nowMs - (last ?: 0L) > 30_000L) {
                asking[item] = nowMs
                installItem(m, client, found, machineModules, item, AgentInstall.Intent.Install)
            }
        }
    }
    // The clock only ticks while some row is in progress.
    val anyGoing = rows.values.any { it is SetupWizard.Row.Going }
    val now = rememberNow(anyGoing)
    var recordingVoice by remember { mutableStateOf(false) }
    val speechReady =
        rows[SetupWizard.Item.speech].let { it is SetupWizard.Row.Ready || it is SetupWizard.Row.Newer }
    val myVoices = rememberMyVoice(
        client,
        recordingVoice to speechReady,
        m?.id?.takeIf { speechReady && online },
        false,
    )
    val voiceModule = (machineModules?.status as? NodeModules.Status.Ok)
        ?.modules
        ?.firstOrNull { it.id == "voices" }
    val doctor = rememberMachineDoctor(client, machineId = m?.id, online = online)
    // Whether a voice sample is recorded: known once the voice status is
    // ready; false while the voices module is offered but not installed;
    // otherwise null.
    val voiceRecorded = myVoices.status?.takeIf { it.ready }?.let { it.sample != null }
        ?: (voiceModule != null && voiceModule.inChannel && voiceModule.supported && !voiceModule.installed)
            .takeIf { it }
            ?.let { false }
    SetupWizardView(
        node = node,
        nodeError = nodeError,
        nodeStep = nodeStep,
        rows = rows,
        plan = plan,
        now = now,
        actions = WizardActions(
            toggle = { item, on ->
                client.setupPlans.update(key) { p ->
                    p.copy(chosen = if (on) p.chosen + item.id else p.chosen - item.id)
                }
            },
            start = {
                client.setupPlans.update(key) { it.copy(started = true) }
                // Without a node there is nothing to install onto yet, so
                // starting also installs the node.
                if (node == ComputerSetup.Node.Missing) installNode?.invoke()
            },
            launch = { item -> installItem(m, client, found, machineModules, item, AgentInstall.Intent.Update) },
            signIn = { item ->
                // Opens a sign-in terminal for the agent; nothing opens
                // when `TerminalLaunch.signIn` returns null.
                m?.let { host ->
                    TerminalLaunch.signIn(host.id, item.id, item.title, windows = host.isWindows)
                        ?.let { terminal = it }
                }
            },
            repair = { item -> installItem(m, client, found, machineModules, item, AgentInstall.Intent.Reinstall) },
            // Un-skips the item and runs it again with the intent of its
            // last job, or a plain install.
            install = { item ->
                client.setupPlans.update(key) { p -> p.copy(skipped = p.skipped - item.id) }
                val job = jobFor(m, jobs, item)
                installItem(m, client, found, machineModules, item, job?.intent ?: AgentInstall.Intent.Install)
            },
            skip = { item ->
                client.setupPlans.update(key) { p -> p.copy(skipped = p.skipped + item.id) }
            },
            retry = { item ->
                client.setupPlans.update(key) {
                    // Retrying also re-selects the item, in case it was unchosen while skipped.
                    it.copy(chosen = it.chosen + item.id, skipped = it.skipped - item.id)
                }
            },
            phone = { state, name ->
                client.setupPlans.update(key) { it.copy(phone = state, phoneName = name) }
            },
            myVoices = voiceRecorded,
            recordVoice = { recordingVoice = true },
        ),
        log = { item -> logFor(m, jobs, readLog, item) },
        phone = phone,
        doctor = doctor.state.takeIf { online },
        doctorCheck = doctor.recheck,
    )
    terminal?.let { launch ->
        MachineSignInSheet(
            client = client,
            launch = launch,
            onDismiss = { terminal = null; asked += 1 },
        )
    }
    if (recordingVoice) {
        MyVoiceSheet(client, null, myVoices) { recordingVoice = false }
    }
}

/**
 * Null when there is no machine or no job for this item on it.
 */
private fun jobFor(
    m: MachineInfo?,
    jobs: Map<AgentInstalls.Key, AgentInstalls.Job>,
    item: SetupWizard.Item,
) = m?.id?.let { jobs[AgentInstalls.Key(it, item.id)] }

/**
 * Throws if no tool has the item's id, so only call this for agent items.
 */
private fun toolFor(item: SetupWizard.Item): AgentTools.Tool =
    AgentTools.all.first { it.id == item.id }

private fun moduleFor(
    modules: MachineModules?,
    item: SetupWizard.Item,
): NodeModules.Module? = (modules?.status as? NodeModules.Status.Ok)
    ?.modules
    ?.firstOrNull { it.id == item.id }

// Agents are installed through the agent installs runner; other items
// are installed as the machine's node module of the same id.
private fun installItem(
    m: MachineInfo?,
    client: HappierClient,
    found: SnapshotStateMap<String, AgentTools.Found>,
    modules: MachineModules?,
    item: SetupWizard.Item,
    intent: AgentInstall.Intent,
) {
    // Without a machine there is nowhere to install, so nothing starts.
    m ?: return
    if (item.agent) {
        client.agentInstalls.start(m.id, toolFor(item), intent, found[item.id])
    } else {
        // Does nothing when modules are not loaded or no module has the item's id.
        moduleFor(modules, item)?.let { modules?.install(it) }
    }
}

// A row's log: the job's log file when it can be read, otherwise the
// finished run's lines, falling back to the live progress lines.
private fun logFor(
    m: MachineInfo?,
    jobs: Map<AgentInstalls.Key, AgentInstalls.Job>,
    readLog: ((String) -> String)?,
    item: SetupWizard.Item,
): String {
    val job = jobFor(m, jobs, item)
    // An empty result list is treated as missing, so live progress lines show instead.
    val lines = job?.result?.lines
        ?.takeIf { it.isNotEmpty() }
        ?: job?.progress?.lines
        ?: emptyList<String>()
    val logPath = job?.result?.logPath
    if (logPath != null && readLog != null) {
        val log = try {
            readLog(logPath)
        } catch (e: CancellationException) {
            // Cancellation is rethrown; any other read failure falls back to the lines.
            throw e
        } catch (e: Exception) {
            null
        }
        if (log != null) return log
    }
    return lines.joinToString("\n")
}
