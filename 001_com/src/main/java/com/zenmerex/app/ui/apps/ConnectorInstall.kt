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
    onDone: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // With a preview the screen opens on its step, and its plans and outcomes count as already
    // loaded.
    var step by remember { mutableStateOf(preview?.step ?: 1) }
    val plans = remember { mutableStateMapOf<String, Part<MachineConnectors.InstallPlan>>()
        .apply { preview?.plans?.forEach { (k, v) -> put(k, Part.Ok(v)) } } }
    val chosen = remember { mutableStateMapOf<String, Set<String>>()
        .apply { preview?.chosen?.let(::putAll) } }
    val outcomes = remember { mutableStateMapOf<String, Part<MachineConnectors.InstallOutcome>>()
        .apply { preview?.outcomes?.forEach { (k, v) -> put(k, Part.Ok(v)) } } }
    // Input values are keyed by input name and shared by every target machine.
    val values = remember { mutableStateMapOf<String, String>() }
    var log by remember { mutableStateOf<Pair<String, String>?>(null) }

    val machines by client.machines.collectAsState()
    val computers = rememberSteadyMachines(machines)
    // The effect is keyed on these ids, so it reruns only when the set of active machines changes.
    val ids = computers.filter { it.active }.map { it.id }

    // План запрашивается для каждой активной машины, у которой его ещё нет.
    // С готовым preview план уже на руках, и запрос не нужен.
    LaunchedEffect(ids) {
        if (preview != null) return@LaunchedEffect
        computers.filter { it.active && !plans.containsKey(it.id) }.forEach { m ->
            plans[m.id] = Part.Loading
            // Loads run in the composable's scope, not the effect's, so a restart of the effect
            // when the active ids change does not cancel requests already in flight.
            scope.launch { loadPlan(plans, m, client, name, first, chosen) }
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        // Only machines whose plan has arrived, in the order of computers; inactive ones are kept
        // and filtered below.
        val loaded = computers.mapNotNull { m -> (plans[m.id] as? Part.Ok)?.value?.let { m to it } }
        val targets = loaded.filter { (m, _) ->
            m.active && chosen[m.id].orEmpty().isNotEmpty()
        }
        // Counts connector installs, not machines: two machines with 3 and 1 chosen give 4.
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
            when (step) {
                1 -> Where(title, computers, plans, chosen, onClose)
                // Fields come from the first loaded plan only; the step 2 button checks the same
                // list.
                2 -> Plan(
                    targets, chosen, values,
                    loaded.firstOrNull()?.second,
                    onBack = { step = 1 },
                )
                else -> Result(title, targets, chosen, outcomes, onAgain = onClose) { host, text ->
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
                    PillButton(
                        "Дальше · $n ${ruPlural(n, "установка", "установки", "установок")}",
                        { step = 2 },
                        Modifier.fillMaxWidth(),
                        size = ButtonSize.Large,
                        enabled = n > 0,
                    )
                }
                2 -> {
                    val inputs = loaded.firstOrNull()?.second?.inputs.orEmpty()
                    // Обязательное поле без значения и без умолчания гасит кнопку.
                    val ready = inputs.all { !it.required || !values[it.name].isNullOrBlank() || it.default != null }
                    // Here the count is machines, unlike the install count on step 1.
                    val n = targets.size
                    PillButton(
                        "Установить на $n ${ruPlural(n, "компьютер", "компьютера", "компьютеров")}",
                        { startInstall(targets, { step = it }, chosen, preview, outcomes, scope, client, name, values) },
                        Modifier.fillMaxWidth(),
                        size = ButtonSize.Large,
                        enabled = ready && n > 0,
                    )
                }
                else -> {
                    // A target with no outcome yet counts as settled; only one still loading holds
                    // the buttons back.
                    val settled = targets.none { (m, _) -> outcomes[m.id] is Part.Loading }
                    // Недокат решается по содержимому итога: в повтор идут только
                    // коннекторы, которые не встали.
                    val failed = targets.mapNotNull { (m, _) ->
                        when (val o = outcomes[m.id]) {
                            is Part.Error -> m to chosen[m.id].orEmpty()
                            is Part.Ok -> o.value.results.filterNot { it.ok }.map { it.shell }.toSet()
                                .takeIf { it.isNotEmpty() }?.let { m to it }
                            else -> null
                        }
                    }
                    // Повтор и готово сидят рядом.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Retry appears only once nothing is loading and at least one machine has
                        // a failure. A machine whose whole run errored retries everything chosen
                        // for it.
                        if (settled && failed.isNotEmpty()) PillButton(
                            "Повторить",
                            { retryFailed(failed, preview, outcomes, scope, client, name, values) },
                            Modifier.weight(1f),
                            kind = ButtonKind.Secondary,
                            size = ButtonSize.Large,
                        )
                        PillButton(
                            "Готово",
                            { finishInstall(targets, onDone, outcomes) },
                            Modifier.weight(1f),
                            size = ButtonSize.Large,
                            enabled = settled,
                        )
                    }
                }
            }
        }
    }
    // The sheet sits outside the column, so it covers every step.
    log?.let { (host, text) ->
        LogSheet("Журнал установки · $host", text, onClose = { log = null }, note = "Значения ключей в журнал не пишутся.")
    }
}
