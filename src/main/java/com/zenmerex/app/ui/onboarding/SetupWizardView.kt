package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.settings.DoctorState
import com.zenmerex.app.ui.settings.MachineDoctorList

/**
 * The computer-setup checklist: the node's own step, one row per agent and speech module with what
 * it is doing and the action it offers, the phone step and the computer check. Before the start
 * every row can be chosen or left out; [actions] carry every press.
 */
@Composable
internal fun SetupWizardView(
    node: ComputerSetup.Node,
    nodeError: String?,
    nodeStep: SetupWizard.NodeStep,
    rows: Map<SetupWizard.Item, SetupWizard.Row>,
    plan: SetupPlans.Plan,
    now: Long,
    actions: WizardActions,
    log: (SetupWizard.Item) -> String,
    phone: (@Composable ((String) -> Unit) -> Unit)?,
    doctor: DoctorState?,
    doctorCheck: () -> Unit,
) {
    // The row whose log is open; the first going or failed row opens by itself.
    var logOf by remember { mutableStateOf<SetupWizard.Item?>(null) }
    // A tapped row wins; otherwise `SetupWizard.shown` chooses. Tapping the open row sets `logOf`
    // back to null, which returns the choice to `SetupWizard.shown`, so a row it picked by itself
    // stays open for as long as `shown` keeps returning it.
    val open = logOf ?: SetupWizard.shown(rows)
    // The onboarding page it stands on scrolls; a scroll of its own would have no height to take.
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Group(title = "Компьютер") {
            ItemRow(title = "ZenmeRex на компьютере", subtitle = nodeStep.text, icon = Icons.Outlined.Computer, hue = Hue.Blue)
            // The node reports whole percents, which are scaled here, so 45 draws a bar at 0.45.
            // With no percent, no bar is drawn.
            nodeStep.percent?.let { LinearProgressIndicator(progress = { it / 100f }, Modifier.fillMaxWidth().padding(horizontal = 16.dp)) }
            // The node's button calls `nodeStep.onAction` directly, not `actions`, and appears
            // only while the step offers a label.
            nodeStep.action?.let { label ->
                PillButton(label, nodeStep.onAction, Modifier.padding(16.dp))
            }
            // Shows a line only when `ComputerSetup.waiting` has one for this node; null draws
            // nothing.
            ComputerSetup.waiting(node)?.let { AppText(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The node's error sits outside its group, so it shows even while the node step itself
        // looks normal.
        nodeError?.let { Notice(text = it, error = true) }

        Group(title = "Что поставить") {
            // Rows follow the declaration order of `Item.entries`, not the map's order, and a
            // divider goes before every row but the first.
            SetupWizard.Item.entries.forEachIndexed { i, item ->
                if (i > 0) RowDivider()
                // An item with no entry in `rows` yet is drawn as Checking.
                val row = rows[item] ?: SetupWizard.Row.Checking
                if (!plan.started && (row == SetupWizard.Row.Off || row == SetupWizard.Row.ToDo)) {
                    // Before the start a row is only chosen or left out.
                    SwitchRow(
                        title = item.title,
                        subtitle = rowWords(row, now),
                        checked = item.id in plan.chosen,
                        icon = if (item.agent) Icons.Outlined.SmartToy else Icons.Outlined.Mic,
                        hue = if (item.agent) Hue.Orange else Hue.Green,
                    ) { actions.toggle(item, it) }
                } else {
                    // Tapping toggles this row's log: it opens this item, or clears the choice if
                    // this item is the open one.
                    ItemRow(
                        title = item.title,
                        subtitle = rowWords(row, now),
                        icon = if (item.agent) Icons.Outlined.SmartToy else Icons.Outlined.Mic,
                        hue = if (item.agent) Hue.Orange else Hue.Green,
                        onClick = { logOf = if (open == item) null else item },
                    )
                    (row as? SetupWizard.Row.Going)?.fraction?.let {
                        // A going row's fraction is passed unscaled, unlike the node's percent.
                        LinearProgressIndicator(progress = { it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp))
                    }
                    // Buttons are drawn below the bar and above the log. When the row offers none,
                    // `RowActions` draws nothing.
                    RowActions(item, row, plan.started, actions)
                    // A log shows only for the open row, and only while it is Going or Failed.
                    // Opening a Ready row draws no log.
                    if (open == item && (row is SetupWizard.Row.Going || row is SetupWizard.Row.Failed)) {
                        // Only the last 4,000 characters are kept, so a 10,000-character log shows
                        // from character 6,001 on.
                        AppText(log(item).takeLast(4_000), Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        // `myVoices` is a nullable flag: only an explicit false shows the entry, while null hides
        // it just as true does.
        if (actions.myVoices == false) {
            Group(title = "Голос") {
                ItemRow(title = "Записать свой голос", subtitle = "Ассистент будет говорить вашим голосом", icon = Icons.Outlined.Mic,
                    hue = Hue.Green, onClick = actions.recordVoice)
            }
        }

        // `phone` is a composable slot that reports a tag. When it is null, the whole phone step,
        // including its skip button, is left out.
        if (phone != null) {
            Group(title = "Телефон") {
                ItemRow(title = "Телефон", subtitle = SetupWizard.phoneText(plan), icon = Icons.Outlined.PhoneAndroid, hue = Hue.Violet)
                // Once the plan has a phone value, whether a tag or "skipped", only the summary
                // row remains.
                if (plan.phone == null) {
                    // The slot's tag is forwarded with null as the second argument.
                    phone { tag -> actions.phone(tag, null) }
                    // Skipping sends the fixed tag "skipped" through the same `actions.phone`
                    // path.
                    PillButton("Пропустить", { actions.phone("skipped", null) }, Modifier.padding(16.dp), ButtonKind.Secondary)
                }
            }
        }

        // Only the doctor's failing checks are listed, and only once a doctor state exists.
        doctor?.let { MachineDoctorList(it, doctorCheck, onlyTrouble = true) }

        // The phone counts as still to do only when the step is offered and has no answer.
        SetupWizard.left(rows, phone != null && plan.phone == null)?.let {
            AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The start button shows until the plan starts. After that, row buttons drive everything.
        if (!plan.started) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                PillButton("Начать установку", actions.start)
            }
        }
    }
}

/** The buttons a row offers in its state. */
@Composable
private fun RowActions(item: SetupWizard.Item, row: SetupWizard.Row, started: Boolean, actions: WizardActions) {
    // Collects label and handler pairs in order: first the action this state needs, then an
    // optional skip.
    val buttons = buildList<Pair<String, () -> Unit>> {
        when (row) {
            is SetupWizard.Row.SignIn -> add("Войти" to { actions.signIn(item) })
            is SetupWizard.Row.Newer, is SetupWizard.Row.TooOld -> add("Обновить" to { actions.launch(item) })
            // Broken and Skipped are compared by identity; the data-carrying states use `is`.
            // States not listed add no action of their own.
            SetupWizard.Row.Broken -> add("Переустановить" to { actions.repair(item) })
            is SetupWizard.Row.Failed -> add("Повторить" to { actions.retry(item) })
            SetupWizard.Row.Skipped -> add("Поставить" to { actions.install(item) })
            else -> Unit
        }
        // Whether skip is offered depends on both the row state and the start, as
        // `SetupWizard.skippable` decides.
        if (SetupWizard.skippable(row, started)) add("Пропустить" to { actions.skip(item) })
    }
    // Returning early avoids drawing an empty padded row under the item.
    if (buttons.isEmpty()) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first button is primary and any second one is secondary, so skip is primary only
        // when it is the sole button.
        buttons.forEachIndexed { i, (label, onClick) ->
            PillButton(label, onClick, kind = if (i == 0) ButtonKind.Primary else ButtonKind.Secondary)
        }
    }
}

/** A row's state in words; a going row counts the seconds since it started. */
internal fun rowWords(row: SetupWizard.Row, now: Long): String = when (row) {
    // Each state maps to a fixed phrase or to one built from its fields. The going branch adds
    // whole seconds since `startedAt`, held at zero: `now` 12,500 with `startedAt` 10,000 gives "
    // · 2 с", and a `startedAt` after `now` gives " · 0 с".
    SetupWizard.Row.Waiting -> "Ждёт, когда компьютер будет на связи"
    SetupWizard.Row.Checking -> "Проверяю…"
    SetupWizard.Row.Off -> "Не ставить"
    SetupWizard.Row.ToDo -> "Поставится после начала"
    SetupWizard.Row.Queued -> "В очереди"
    is SetupWizard.Row.Going -> row.label + (row.startedAt?.let { " · ${((now - it) / 1000).coerceAtLeast(0)} с" } ?: "")
    is SetupWizard.Row.Newer -> listOfNotNull(row.installed, row.latest?.let { "есть $it" }).joinToString(" · ")
    is SetupWizard.Row.TooOld -> "Версия ${row.installed ?: "?"} старее нужной ${row.minVersion}"
    is SetupWizard.Row.SignIn -> (if (row.expired) "Вход истёк — войдите снова" else "Нужно войти") + (row.warning?.let { ". $it" } ?: "")
    // The Newer line above joins only the parts present, so with neither version known it is
    // empty.
    SetupWizard.Row.Broken -> "Установлен, но не запускается"
    is SetupWizard.Row.Ready -> row.version?.let { "Готово · $it" } ?: "Готово"
    is SetupWizard.Row.Failed -> row.text
    SetupWizard.Row.Skipped -> "Пропущено"
    is SetupWizard.Row.Unavailable -> row.text
}
