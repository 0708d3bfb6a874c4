/*
 * A three-step connector install screen: choose computers and shells, review the plan and fill in
 * keys, then watch each computer's result. InstallFlow holds the shared state: plans per machine,
 * chosen shell ids per machine, outcomes per machine, input values and the open log. It passes
 * that state to Where, Plan and Result for the current step. Step 2's button calls startInstall,
 * which switches to step 3 before runInstall fills outcomes from coroutines. The retry button
 * sends only the shells that failed back through runInstall, which merges each new result with the
 * earlier successful one for that machine.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.LogSheet
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.clearFoot
import com.zenmerex.app.ui.settings.rememberSteadyMachines
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.material.icons.outlined.GppMaybe
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Notice
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Subject
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import com.zenmerex.app.core.connectors.MachineConnectors.InstallOutcome
import com.zenmerex.app.core.connectors.MachineConnectors.InstallPlan
import com.zenmerex.app.core.connectors.MachineConnectors.Status
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Surface
import com.zenmerex.app.ui.Checkbox
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.theme.ExtraColors
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.ui.text.font.FontFamily
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.sessions.AgentTile
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Public
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.zenmerex.app.ui.AppTextField
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import com.zenmerex.app.ui.raisedColor

/**
 * Развёртка установки по шагам: «Где установить», «Что поставим», «Результат».
 * Шаг — состояние экрана, а не адрес навигации.
 */
@Composable
fun InstallFlow(
    client: HappierClient,
    name: String,
    title: String,
    first: MachineInfo?,
    preview: InstallPreview?,
    modifier: Modifier = Modifier,
    onDone: (String?, String?) -> Unit,
    onClose: () -> Unit,
) {
    // Plan loads and installs run in this scope, so leaving the screen cancels them.
    val scope = rememberCoroutineScope()

    // The state object is kept separately from the delegate because startInstall writes to it
    // directly. A preview can open the screen on any step, for example 3 to show a finished
    // result.
    val stepState = remember { mutableStateOf(preview?.step ?: 1) }
    var step by stepState
    // Preview plans are stored as Part.Ok. The LaunchedEffect below then never sees a missing
    // entry for those machines.
    val plans = remember { mutableStateMapOf<String, Part<MachineConnectors.InstallPlan>>()
        .apply { preview?.plans?.forEach { (k, v) -> put(k, Part.Ok(v)) } } }
    // Keys are machine ids and values are the shell ids ticked on that machine. A machine with no
    // entry or an empty set is not a target.
    val chosen = remember { mutableStateMapOf<String, Set<String>>()
        .apply { preview?.chosen?.let(::putAll) } }
    // A missing entry means no install has started for that machine. Part.Loading means one is
    // running.
    val outcomes = remember { mutableStateMapOf<String, Part<MachineConnectors.InstallOutcome>>()
        .apply { preview?.outcomes?.forEach { (k, v) -> put(k, Part.Ok(v)) } } }
    // Keyed by input name. Only text the user types is stored here, never a default value.
    val values = remember { mutableStateMapOf<String, String>() }
    // Holds host and log text while the log sheet is open; null closes it.
    var log by remember { mutableStateOf<Pair<String, String>?>(null) }

    val machines by client.machines.collectAsState()
    // The ids list below is recomputed on every recomposition, but LaunchedEffect compares keys by
    // equality. It restarts only when the set or order of active machine ids changes.
    val computers = rememberSteadyMachines(machines)
    val ids = computers.filter { it.active }.map { it.id }

    // План запрашивается для каждой активной машины, у которой его ещё нет.
    // С готовым preview план уже на руках, и запрос не нужен.
    LaunchedEffect(ids) {
        // In preview mode no plan request is made.
        if (preview != null) return@LaunchedEffect
        // Any existing entry skips the machine, including Loading or Failed. A plan that failed is
        // not requested again while its entry stays in the map.
        computers.filter { it.active && !plans.containsKey(it.id) }.forEach { m ->
            plans[m.id] = Part.Loading
            scope.launch { loadInstallPlan(plans, m, client, name, first, chosen) }
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        // Only machines whose plan has loaded take part in the later steps. Machines that are
        // loading or failed drop out here.
        val loaded = computers.mapNotNull { m -> (plans[m.id] as? Part.Ok)?.value?.let { m to it } }
        // A machine that goes offline after being ticked drops out of the targets, but its chosen
        // set is kept.
        val targets = loaded.filter { (m, _) ->
            m.active && chosen[m.id].orEmpty().isNotEmpty()
        }
        // Counts shells, not machines. Example: two computers with 2 and 1 shells ticked give
        // total 3 and the label "Дальше · 3 установки".
        val total = targets.sumOf { (m, _) -> chosen[m.id].orEmpty().size }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
        ) {
            // Any step other than 1 or 2 shows the result screen.
            when (step) {
                1 -> Where(title, computers, plans, chosen, onClose)
                2 -> Plan(
                    targets, chosen, values,
                    loaded.firstOrNull()?.second,
                    onBack = { step = 1 },
                )
                else -> Result(title, targets, chosen, outcomes, onClose = onClose) { host, text ->
                    log = host to text
                }
            }
        }

        // Нижняя кнопка своя на каждом шаге.
        val bottomSlot = Modifier
            .align(Alignment.CenterHorizontally)
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clearFoot(12.dp)
        Box(bottomSlot, contentAlignment = Alignment.TopStart) {
            when (step) {
                1 -> {
                    // Без выбранных установок дальше не пускает.
                    val n = total
                    // The plural form comes from ruPlural with the forms for one, a few and many.
                    PillButton(
                        "Дальше · $n ${ruPlural(n, "установка", "установки", "установок")}",
                        { step = 2 },
                        Modifier.fillMaxWidth(),
                        size = ButtonSize.Large,
                        enabled = n > 0,
                    )
                }
                2 -> {
                    // The inputs come from the first loaded plan, the same plan that Plan shows
                    // the key form for. They are not read from each target's plan.
                    val inputs = loaded.firstOrNull()?.second?.inputs.orEmpty()
                    // Обязательное поле без значения и без умолчания гасит кнопку.
                    val ready = inputs.all { !it.required || !values[it.name].isNullOrBlank() || it.default != null }
                    // Here the label counts machines, while step 1 counted shells.
                    val n = targets.size
                    PillButton(
                        "Установить на $n ${ruPlural(n, "компьютер", "компьютера", "компьютеров")}",
                        { startInstall(targets, stepState, chosen, preview, outcomes, scope, client, name, values) },
                        Modifier.fillMaxWidth(),
                        size = ButtonSize.Large,
                        enabled = ready && n > 0,
                    )
                }
                else -> {
                    // A target with no outcome entry also counts as settled, because only
                    // Part.Loading blocks.
                    val settled = targets.none { (m, _) -> outcomes[m.id] is Part.Loading }
                    // Недокат решается по содержимому итога: в повтор идут только
                    // коннекторы, которые не встали.
                    val failed = targets.mapNotNull { (m, _) ->
                        when (val o = outcomes[m.id]) {
                            is Part.Failed -> m to chosen[m.id].orEmpty()
                            is Part.Ok -> o.value.results.filterNot { it.ok }.map { it.shell }.toSet()
                                .takeIf { it.isNotEmpty() }?.let { m to it }
                            else -> null
                        }
                    }
                    // Повтор и готово сидят рядом.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Example: chosen {a, b} and results a ok, b failed give a retry of {b}
                        // only. A machine whose whole request failed retries all of its chosen
                        // shells.
                        if (settled && failed.isNotEmpty()) PillButton(
                            "Повторить",
                            { retryInstall(failed, preview, outcomes, scope, client, name, values) },
                            Modifier.weight(1f),
                            kind = ButtonKind.Secondary,
                            size = ButtonSize.Large,
                        )
                        // Done stays disabled until no target is still loading.
                        PillButton(
                            "Готово",
                            { reportFirstOk(targets, onDone, outcomes) },
                            Modifier.weight(1f),
                            size = ButtonSize.Large,
                            enabled = settled,
                        )
                    }
                }
            }
        }
    }
    // The sheet is drawn after the Column, so it lies over the whole screen.
    log?.let { (host, text) ->
        LogSheet("Журнал установки · $host", text, onDismiss = { log = null }, note = "Значения ключей в журнал не пишутся.")
    }
}

/**
 * The back and close buttons appear only when their callbacks are given. The title takes the
 * remaining width between them.
 */
@Composable
private fun Head(title: String, line: String?, onBack: (() -> Unit)? = null, onClose: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            CircleButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onBack)
            Spacer(Modifier.size(12.dp))
        }
        AppText(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (onClose != null) CircleButton(Icons.Outlined.Close, "Закрыть", onClose)
    }
    // The subtitle is skipped when line is null.
    if (line != null) {
        AppText(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(top = 10.dp, bottom = 12.dp))
    }
}

// Шаг 1: выбор компов и shell-ов для установки.
// `chosen` = Map<machineId, Set<shellId>>.
@Composable
private fun Where(
    title: String,
    computers: List<MachineInfo>,
    plans: Map<String, Part<MachineConnectors.InstallPlan>>,
    chosen: Map<String, Set<String>>,
    onClose: () -> Unit,
) {
    Head("Установка $title", "Шаг 1 из 2 · куда установить", onClose = onClose)
    val colors = com.zenmerex.app.ui.theme.LocalExtraColors.current
    // Every computer gets a card, including offline ones and those whose plan failed. MachineRow
    // shows why it cannot be picked.
    computers.forEach { m ->
        val plan = (plans[m.id] as? Part.Ok)?.value
        // Ids of the shells the user may pick. This is empty when the plan is missing.
        val can = plan?.shells?.filter { it.choosable }?.map { it.id }?.toSet().orEmpty()
        val mine = chosen[m.id].orEmpty()
        // The cast depends on InstallFlow passing its SnapshotStateMap, so writes in MachineRow
        // update the shared selection and recompose.
        CardSurface(Modifier.fillMaxWidth().padding(bottom = 12.dp)) { MachineRow(plans, m, mine, chosen as MutableMap<String, Set<String>>, can, colors) }
    }
}

/**
 * Step 2: one review card per target, then one launch description and one key form built from the
 * single plan passed in as plan.
 */
@Composable
private fun Plan(
    picked: List<Pair<MachineInfo, MachineConnectors.InstallPlan>>, chosen: Map<String, Set<String>>,
    values: MutableMap<String, String>, plan: MachineConnectors.InstallPlan?, onBack: () -> Unit
) {
    Head("Проверьте и подтвердите", "Шаг 2 из 2 · план установки", onBack)
    val colors = LocalExtraColors.current
    // Each card lists only the shells chosen on that machine, so different machines can show
    // different rows.
    picked.forEach { (m, p) ->
        CardSurface(Modifier.fillMaxWidth().padding(bottom = 12.dp)) { planContent(p, m, colors, chosen) }
    }
    // With no loaded plan, only the per-machine cards are drawn.
    if (plan == null) return
    GroupHeading("Что запустится", Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp))
    CardSurface(Modifier.fillMaxWidth()) { PlanBody(plan) }
    if (plan.inputs.isNotEmpty()) {
        GroupHeading("Ключи", Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp))
        CardSurface(Modifier.fillMaxWidth()) { planContent(plan, values) }
    }
    // The trust warning appears only when the plan runs something locally.
    if (plan.local) {
        Notice("Ставьте только то, чему доверяете. Удалить можно в один шаг.", true,
            title = "Программа запустится с вашими правами", icon = Icons.Outlined.GppMaybe,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
    }
}

// ───────── итог ──────────────────────────────────────────────

@Composable
private fun Result(
    title: String,
    picked: List<Pair<MachineInfo, InstallPlan>>,
    chosen: Map<String, Set<String>>,
    outcomes: Map<String, Part<InstallOutcome>>,
    onClose: () -> Unit,
    onLog: (host: String, text: String) -> Unit,
) {
    // Step 3: an overall summary at the top, then one section per machine, driven only by the
    // outcomes map.
    val extra = LocalExtraColors.current
    // The denominator counts chosen shells across all targets, matching the count on step 1.
    val totalWanted     = picked.sumOf { (m, _) -> chosen[m.id]?.size ?: 0 }
    // This differs from settled in InstallFlow: here a missing outcome means not finished. In
    // preview with no outcomes the spinner keeps going.
    val allFinished     = picked.all { (m, _) -> outcomes[m.id] != null && outcomes[m.id] !is Part.Loading }

    // Только успешные установки вместе с планом и статусом машины.
    val overallOk = picked.flatMap { (m, plan) ->
        val o = outcomes[m.id] as? Part.Ok<InstallOutcome> ?: return@flatMap emptyList()
        // One triple per successful shell. The machine status is repeated for each shell on that
        // machine.
        o.value.results.filter { it.ok }.map { Triple(plan, it, o.value.status) }
    }

    Row(Modifier.fillMaxWidth()) {
        Spacer(Modifier.weight(1f))
        if (allFinished) {
            CircleButton(Icons.Outlined.Close, "Закрыть", onClose)
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The badge is primary while anything runs. Once all are done it is success if even one
        // shell installed and danger only if none did.
        val color = when {
            !allFinished      -> MaterialTheme.colorScheme.primary
            overallOk.isNotEmpty() -> extra.success
            else              -> extra.danger
        }
        Box(
            Modifier.size(120.dp).clip(CircleShape).background(color.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            if (!allFinished) {
                CircularProgressIndicator(
                    Modifier.size(56.dp),
                    color = color, strokeWidth = 4.dp,
                )
            } else {
                Icon(
                    if (overallOk.isNotEmpty()) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = color,
                )
            }
        }
        // Example: 3 shells chosen, 2 reported ok, gives "Установлено: 2 из 3".
        AppText(
            if (!allFinished) "Устанавливаю…" else "Установлено: ${overallOk.size} из $totalWanted",
            modifier = Modifier.padding(top = 20.dp),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // Shell ids are turned into plan titles, falling back to the raw id. distinct keeps a
        // shell installed on two computers from being named twice.
        val workingShells = overallOk
            .filter { it.third?.state == Status.State.Works }
            .map { (plan, res, _) -> plan.shells.firstOrNull { it.id == res.shell }?.title ?: res.shell }
            .distinct()
        // Works takes priority over Login. If any machine works, the login hint is not shown even
        // when another needs a login.
        val followUp = when {
            !allFinished -> "Пишу настройки оболочек и запускаю сервер — " +
                            "в первый раз программа может скачиваться"
            workingShells.isNotEmpty() -> "$title уже работает в ${workingShells.joinToString(" и ")}"
            overallOk.any { it.third?.state == Status.State.Login } ->
                "Осталось войти — откройте сервер в «Установленных»"
            else -> null
        }
        followUp?.let {
            AppText(
                it,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
    }

    // A machine with no outcome yet, or one still loading, shows the inline spinner.
    picked.forEach { (m, plan) ->
        GroupHeading(m.host, modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp))
        // A whole-request failure shows only the message. A Part.Ok outcome, even with failed
        // shells, gets the row list.
        when (val o = outcomes[m.id]) {
            is Part.Failed -> Notice(o.message, error = true)
            is Part.Ok -> CardSurface(Modifier.fillMaxWidth()) { ResultContent(o, plan, onLog, m, extra) }
            else -> {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    AppText(
                        "Ставлю на ${m.host}…",
                        modifier = Modifier.padding(start = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Reads the step through the same state object that startInstall writes.
 */
private fun readStep(step: MutableState<Int>): Int = step.value

/**
 * startInstall uses this to switch to step 3.
 */
private fun writeStep(step: MutableState<Int>, value: Int) {
    step.value = value
}

private fun readLog(log: MutableState<Pair<String, String>?>): Pair<String, String>? = log.value

private fun writeLog(log: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    log.value = value
}

/**
 * Reads the current map value of a machines state.
 */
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
    // Each machine gets its own coroutine, so machines install in parallel and finish in any
    // order.
    for ((machine, shells) in targets) {
        // This must be read before the Loading write below, or the earlier successful result would
        // be lost and could not be merged.
        val before = (outcomes[machine.id] as? Part.Ok<MachineConnectors.InstallOutcome>)?.value
        // Loading is set synchronously, so the Retry and Done buttons disable right away, before
        // the coroutine starts.
        outcomes[machine.id] = Part.Loading
        scope.launch {
            // values.toMap() runs inside the coroutine and copies the keys when the request is
            // sent. Later edits do not reach it.
            outcomes[machine.id] =
                runCatching { MachineConnectors.install(client, machine.id, name, shells.toList(), values.toMap()) }
                    .fold(
                        { now ->
                            // Прежний удачный итог сливается с новым: свежие результаты по шеллу
                            // заменяют старые, журналы складываются.
                            val merged = if (before == null) {
                                now
                            } else {
                                // Example: before holds [a ok, b failed], and a retry of b returns
                                // [b ok]. Merged results are [a ok, b ok], the status is the new
                                // one unless it is null, and the log is the old lines followed by
                                // the new ones.
                                now.copy(
                                    results = before.results.filter { b -> now.results.none { it.shell == b.shell } } + now.results,
                                    status = now.status ?: before.status,
                                    log = before.log + now.log,
                                )
                            }
                            // A Failed previous outcome gives before == null, so a successful
                            // retry replaces it completely.
                            Part.Ok(merged)
                        },
                        { Part.Failed(ErrorText.of(it, "Не получилось")) },
                    )
        }
    }
}

/**
 * Opens the log sheet for a host by storing the pair.
 */
private fun setLogEntry(log: MutableState<Pair<String, String>?>, host: String, text: String) {
    writeLog(log, host to text)
}

/**
 * Each picked machine is paired with its current chosen set, or an empty set if it has none.
 */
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
    // The step switches first. In preview, runInstall returns at once, so the result screen shows
    // the preview's outcomes.
    writeStep(step, 3)
    runInstall(
        preview, outcomes, scope, client, name, values,
        picked.map { (m, _) -> m to (chosen[m.id] ?: emptySet()) },
    )
}

/**
 * failed already holds only the shells to redo for each machine. The merge in runInstall keeps the
 * shells that succeeded earlier.
 */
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

/**
 * Only the first such machine in picked order is reported, with its outcome's key.
 */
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
    // When nothing succeeded, onDone receives two nulls.
    onDone(first?.first, first?.second)
}

/**
 * Ticking a machine selects every choosable shell at once. Unticking clears the set but keeps the
 * entry.
 */
private fun setMachineChosen(chosen: MutableMap<String, Set<String>>, m: MachineInfo, can: Set<String>, on: Boolean) {
    chosen[m.id] = if (on) can else emptySet()
}

/**
 * Adds or removes one shell id from the machine's current set.
 */
private fun toggleShell(
    chosen: MutableMap<String, Set<String>>,
    m: MachineInfo,
    mine: Set<String>,
    sh: MachineConnectors.InstallShell,
    on: Boolean,
) {
    // mine is the set read at composition time, so the result replaces the whole entry with a new
    // set.
    chosen[m.id] = if (on) mine + sh.id else mine - sh.id
}

/**
 * One computer card for step 1: a header with online state and a machine checkbox, then content
 * that depends on the plan state.
 */
@Composable
private fun MachineRow(
    plans:   Map<String, Part<MachineConnectors.InstallPlan>>,
    m:       MachineInfo,
    mine:    Set<String>,
    chosen:  MutableMap<String, Set<String>>,
    can:     Set<String>,
    colors:  ExtraColors,
) {
    // This Part is read straight from plans, so it can be null before the LaunchedEffect has
    // marked an active machine as loading.
    val plan = plans[m.id]
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(
                Icons.Outlined.Computer,
                if (m.active) Hue.Blue else Hue.Grey,
                size = 44.dp,
            )
            // The dot and the label both switch color on m.active.
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                AppText(m.host, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).clip(CircleShape)
                        .background(if (m.active) colors.success
                                    else MaterialTheme.colorScheme.outline))
                    AppText(
                        if (m.active) "В сети" else "Не в сети",
                        modifier = Modifier.padding(start = 6.dp),
                        color = if (m.active) colors.success
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Only an online computer with something to install can be ticked.
            Checkbox(
                checked  = mine.isNotEmpty(),
                enabled  = m.active && can.isNotEmpty(),
                onChange = remember(chosen, m, can) {
                    { on -> chosen[m.id] = if (on) can else emptySet() }
                },
            )
        }

        // A null plan on an active machine draws nothing, since its load is about to start.
        when (plan) {
            null -> if (!m.active) {
                AppText(
                    "Поставить сюда можно, когда компьютер будет в сети",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Part.Loading -> Row(Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                AppText("Смотрю оболочки на ${m.host}…",
                    modifier = Modifier.padding(start = 10.dp),
                    style = MaterialTheme.typography.bodyMedium)
            }
            is Part.Failed -> Notice(
                plan.message, error = true,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
            is Part.Ok -> Column(
                Modifier.padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Shells are laid out two per row.
                for (pair in plan.value.shells.chunked(2)) {
                    // Each row holds at most two ShellChoice tiles, each given weight 1.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (sh in pair) {
                            // Shells installed earlier are not added to chosen. ShellChoice only
                            // draws them as checked.
                            val on = sh.id in mine
                            // The callback is remembered per chosen, m, mine and sh. Adding reads
                            // chosen[m.id] at click time, while removing uses the captured mine.
                            ShellChoice(
                                sh    = sh,
                                on    = on,
                                modifier = Modifier.weight(1f),
                                onChange = remember(chosen, m, mine, sh) {
                                    { v -> chosen[m.id] = if (v) (chosen[m.id].orEmpty() + sh.id) else (mine - sh.id) }
                                },
                            )
                        }
                        // With an odd count, the last tile would stretch to full width; the spacer
                        // keeps it at half. Example: 3 shells give rows [a, b] and [c, spacer].
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// Install-plan view for one machine: the header row, the rows for each chosen
// shell, and the notes about the settings backup and the runtime's availability.
@Composable
private fun planContent(
    plan: MachineConnectors.InstallPlan,
    m: MachineInfo,
    c: ExtraColors,
    selected: Map<String, Set<String>>,
) {
    // Used on step 2 for each target machine. Shells appear in plan order, filtered by the
    // selection.
    Column(
        Modifier.padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Computer, contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(m.host,
                weight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 10.dp))
        }
        // A machine with no entry in selected shows only the header and notes.
        val sel = selected[m.id].orEmpty()
        plan.shells.filter { it.id in sel }.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 12.dp)) {
                AgentTile(AgentKind.of(s.id), size = 36.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    AppText(s.title, style = MaterialTheme.typography.titleMedium)
                    AppText(s.file, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        family = FontFamily.Monospace)
                }
            }
        }
        // The backup note is always drawn; it does not depend on the plan.
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 12.dp)) {
            Icon(Icons.Outlined.Backup, contentDescription = null,
                tint = c.success, modifier = Modifier.size(20.dp))
            AppText("Сначала — копия настроек", color = c.success,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 8.dp))
        }
        // Only an explicit false shows the warning. A null runtimeFound, meaning unknown, shows
        // nothing.
        if (plan.runtimeFound == false) {
            AppText(
                "На ${m.host} нет ${plan.runtime} — сервер запишется, но не " +
                    "запустится, пока его не поставить",
                color = c.warning,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * Shows the launch text and one line about where the program runs and how it updates.
 */
@Composable
private fun PlanBody(plan: MachineConnectors.InstallPlan) {
    Column(Modifier.padding(16.dp)) {
        AppText(plan.launch, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
        // Где живёт исполняемое и закреплена ли версия.
        val (icon, note) = when {
            // A non-local plan is checked first, so pinned does not matter for a remote server.
            !plan.local -> Icons.Outlined.Public to "Сервер в интернете — по этому адресу"
            plan.pinned != null -> Icons.Outlined.Lock to "Версия закреплена — обновление только с вашего согласия"
            else -> Icons.Outlined.LockOpen to "Версия не закреплена — каждый запуск берёт последнюю"
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(note, modifier = Modifier.padding(start = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Draws the text as a plain AppText.
 */
@Composable
private fun PlanLabel(d: String) {
    AppText(d)
}

/**
 * Stores the typed text under the input's name, the key that the step 2 readiness check reads.
 */
private fun onInstallValueChanged(values: MutableMap<String, String>, input: MachineConnectors.InstallInput, value: String) {
    values[input.name] = value
}

// Install form for a connector plan: one labelled field per input, with defaults,
// secret masking and the closing hint text.
@Composable
private fun planContent(plan: MachineConnectors.InstallPlan, values: MutableMap<String, String>) {
    // One block per input, in plan order, with the closing note after the last block.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        plan.inputs.forEach { i ->
            Column {
                // Optional inputs get a suffix on the name. Required ones show the bare name.
                AppText(
                    i.name + if (i.required) "" else " · необязательно",
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleSmall,
                )
                i.description?.let {
                    AppText(
                        it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The field shows only typed text. A default appears as a placeholder and is never
                // copied into values, but still counts toward readiness in InstallFlow.
                AppTextField(
                    value = values[i.name].orEmpty(),
                    onValueChange = remember(values, i) { { v -> values[i.name] = v } },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    placeholder = i.default?.let { d -> { AppText("по умолчанию: $d") } },
                    visualTransformation = if (i.secret) PasswordVisualTransformation()
                    else VisualTransformation.None,
                    singleLine = true,
                )
            }
        }
        AppText(
            "Ключи запишутся только в настройки выбранных оболочек на компьютере — так оболочки хранят ключи своих серверов.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Draws the install result rows for a machine: each shell's status line,
// its agent tile and title, and a log button when the install failed.
@Composable
private fun ResultContent(
    done: Part.Ok<MachineConnectors.InstallOutcome>,
    plan: MachineConnectors.InstallPlan,
    onLog: (String, String) -> Unit,
    machine: MachineInfo,
    colors: ExtraColors,
) {
    // Результат — список записанных оболочек, каждая со своей агент-плиткой.
    Column(Modifier.padding(vertical = 4.dp)) {
        // One row per shell result. The machine's single status applies to every shell that
        // succeeded.
        done.value.results.forEach { r ->
            val agent = plan.shells.firstOrNull { it.id == r.shell }
            val s = done.value.status
            // The cases are checked in order. Failure wins, then already installed, then no
            // status, then Works, then Login. Any other state counts as bad.
            val (line, bad) = when {
                // Only the text before the first " — " is shown. Example: "timeout — details"
                // becomes "timeout". The full log is still available from the Журнал button.
                !r.ok -> (r.error?.substringBefore(" — ") ?: "Не записался") to true
                r.already -> "Уже стоял" to false
                // Записано; дальше — работает ли.
                s == null -> "Записан" to false
                s.state == MachineConnectors.Status.State.Works -> {
                    // Число инструментов, если оно известно.
                    val n = s.tools
                    "Работает" + (if (n != null) " · ${tools(n)}" else "") to false
                }
                s.state == MachineConnectors.Status.State.Login ->
                    "Нужен вход" to false
                else -> "Не запустился" + (s.why?.let { ": $it" } ?: "") to true
            }
            // Верх — оболочка, низ — исход.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AgentTile(AgentKind.of(r.shell), 40.dp)
                Column(Modifier.weight(1f).padding(start = 14.dp, end = 8.dp)) {
                    AppText(agent?.title ?: r.shell, style = MaterialTheme.typography.titleMedium)
                    AppText(
                        line,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (bad) colors.danger else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The log button always shows the whole machine log, joined by newlines, not only
                // the lines for this shell.
                if (bad) {
                    PillButton(
                        label = "Журнал",
                        onClick = { onLog(machine.host, done.value.log.joinToString("\n")) },
                        kind = ButtonKind.Secondary,
                        size = ButtonSize.Small,
                    )
                } else {
                    Icon(
                        Icons.Outlined.CheckCircle,
                        contentDescription = line,
                        tint = colors.success,
                        modifier = Modifier.size(28.dp),
                    )
                }
            }
        }
    }
}

// Draws one selectable install-shell tile with its checkbox,
// agent icon, title and status note.
@Composable
private fun ShellChoice(
    sh: MachineConnectors.InstallShell,
    on: Boolean,
    modifier: Modifier,
    onChange: (Boolean) -> Unit,
) {
    // The first matching case wins. An unavailable shell shows no note even when fits or taken
    // would give one.
    val note = when {
        sh.installed -> "уже стоит"
        !sh.available -> null
        !sh.fits -> sh.why
        sh.taken != null -> "имя «${sh.taken}» занято"
        else -> null
    }
    // Installed shells stay fully opaque while not choosable, so they read as present rather than
    // disabled.
    Row(
        modifier.heightIn(min = 64.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(raisedColor())
            .alpha(if (sh.choosable || sh.installed) 1f else 0.5f)
            .clickable(
                enabled = sh.choosable,
                role = Role.Checkbox,
                onClick = { onChange(!on) },
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null, so taps go to the row's clickable. An installed shell shows
        // checked even though it is not in chosen.
        Checkbox(
            checked = on || sh.installed,
            onCheckedChange = null,
            modifier = Modifier.size(24.dp),
            enabled = sh.choosable,
        )
        Spacer(Modifier.size(8.dp))
        AgentTile(AgentKind.of(sh.id), size = 26.dp)
        Column(Modifier.padding(start = 8.dp)) {
            AppText(text = sh.title, maxLines = 2, style = MaterialTheme.typography.titleMedium)
            note?.let { n ->
                AppText(
                    text = n,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** A count of tools in words: «1 инструмент», «3 инструмента», «12 инструментов». */
private fun tools(n: Int): String = "$n " + ruPlural(n, "инструмент", "инструмента", "инструментов")
