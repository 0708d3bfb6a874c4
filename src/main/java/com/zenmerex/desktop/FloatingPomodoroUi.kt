/*
 * Compose UI for a floating pomodoro timer: a ring dial and a compact chip showing the time left
 * in the current run, a bubble that pairs a title with that chip, dropdown entries to start, skip
 * a break or stop, a sheet of tasks a run can be charged to, and length settings. Each composable
 * collects the timer's PomodoroState flow, then either returns early or switches its entries when
 * the run is null. Time left is computed from run.endsAt against a local clock that a
 * LaunchedEffect advances on every wall-clock second. pomodoroTasks is a plain function that
 * filters and orders plan items, and the task sheet recomputes it only when the stored items
 * change.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Coffee
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanDays
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.pomodoro.Pomodoro
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.theme.LocalExtraColors
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/** Formats the milliseconds left as "mm:ss", rounding up to whole seconds. */
fun pomodoroLeft(ms: Long): String {
    // Adding 999 before the integer division rounds up, so 1 ms shows 00:01 and 60_500 ms becomes
    // 61 s, "01:01". The floor at zero turns negative input such as -5000 (giving -4) into 00:00.
    val seconds = ((ms + 999) / 1000).coerceAtLeast(0)
    // Minutes are not wrapped at 60, so 3600 s prints "60:00".
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * A ring showing the remaining share of the current run, with the time left on a small card
 * below it. Shows nothing while no run is going.
 */
@Composable
fun BoxScope.FloatingPomodoroDial(state: StateFlow<PomodoroState>) {
    // collectAsState subscribes before the early return, so the dial recomposes and appears as
    // soon as a run starts.
    val run = state.collectAsState().value.run ?: return
    val left = rememberPomodoroLeft(run)
    // The floor of 1 avoids dividing by zero when endsAt equals startedAt.
    val total = (run.endsAt - run.startedAt).coerceAtLeast(1)
    // For example, 300_000 ms left of 1_500_000 gives 0.2, a 72° arc. The clamp caps the value at
    // 1 if the clock reads earlier than startedAt.
    val progress = (left.toFloat() / total).coerceIn(0f, 1f)
    val accent = pomodoroColor(run)
    val track = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    // Screen readers get the phase and the time left as one description.
    val words = pomodoroWords(run, left)
    Canvas(
        Modifier.size(86.dp).align(Alignment.Center).semantics { contentDescription = words },
    ) {
        // A stroke is centred on its path, so the arc is offset by half the stroke and shrunk by a
        // full stroke to stay inside the 86 dp canvas.
        val stroke = 3.dp.toPx()
        val inset = stroke / 2
        val size = Size(this.size.width - stroke, this.size.height - stroke)
        // A full-circle faint track is drawn first, so the coloured arc lies on top of it.
        drawArc(track, 0f, 360f, false, Offset(inset, inset), size, style = Stroke(stroke))
        // The arc starts at -90°, the top, and sweeps clockwise by the share left, so it shrinks
        // as the run goes on.
        drawArc(accent, -90f, 360f * progress, false, Offset(inset, inset), size, style = Stroke(stroke, cap = StrokeCap.Round))
    }
    Surface(
        Modifier.align(Alignment.BottomCenter),
        shape = RoundedCornerShape(8.dp),
        color = cardColor(),
    ) {
        // "tnum" gives tabular digits of equal width, so the text does not shift as the seconds
        // change.
        AppText(
            pomodoroLeft(left),
            Modifier.padding(horizontal = 6.dp),
            color = accent,
            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/** The timer without the ring: an icon and the time left. Shows nothing while no run is going. */
@Composable
fun FloatingPomodoroChip(state: StateFlow<PomodoroState>) {
    val run = state.collectAsState().value.run ?: return
    val left = rememberPomodoroLeft(run)
    val accent = pomodoroColor(run)
    val words = pomodoroWords(run, left)
    Surface(
        Modifier.semantics { contentDescription = words },
        shape = RoundedCornerShape(12.dp),
        color = cardColor(),
        shadowElevation = 2.dp,
    ) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Timer, null, Modifier.size(14.dp), tint = accent)
            AppText(
                pomodoroLeft(left),
                Modifier.padding(start = 4.dp),
                color = accent,
                style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
            )
        }
    }
}

/** A pomodoro bubble: its [title] and, while a run of [owner]'s timer is going, the time left. */
@Composable
fun PomodoroTimer(owner: () -> FloatingPomodoroOwner?, title: String) {
    AppText(title, style = MaterialTheme.typography.labelLarge, maxLines = 3, overflow = TextOverflow.Ellipsis)
    // The owner lambda is read during composition. The chip is added only when it returns
    // non-null, and the chip then hides itself if that owner has no run.
    owner()?.let { FloatingPomodoroChip(it.pomodoro.state) }
}

/** Milliseconds left in [run], refreshed on every wall-clock second. */
@Composable
private fun rememberPomodoroLeft(run: PomodoroRun): Long {
    // Keeping the clock in state means each tick recomposes the caller.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keying on run restarts the loop for a new run. The effect is cancelled when the composable
    // leaves composition.
    LaunchedEffect(run) {
        while (true) {
            now = System.currentTimeMillis()
            // This waits until the next whole second: at now % 1000 == 250 it waits 750 ms, so
            // ticks match the round-up in pomodoroLeft.
            delay(1_000 - now % 1_000)
        }
    }
    // The clamp holds the value at 0 once endsAt has passed, until the state drops the run.
    return (run.endsAt - now).coerceAtLeast(0)
}

/** Primary colour while working, the success colour during a break. */
@Composable
private fun pomodoroColor(run: PomodoroRun): Color =
    if (run.working) MaterialTheme.colorScheme.primary else LocalExtraColors.current.success

/**
 * Builds the screen-reader text: the phase label, then the time left in the same mm:ss form as the
 * visible text.
 */
private fun pomodoroWords(run: PomodoroRun, left: Long): String =
    (if (run.working) "Помодоро: работа" else "Помодоро: перерыв") + ", осталось " + pomodoroLeft(left)

/**
 * Menu entries for the pomodoro. With nothing going: start a run, or pick a task for it.
 * While a run is going: the time left, skipping the break (only during a break), and stopping.
 */
@Composable
fun FloatingPomodoroMenuItems(owner: FloatingPomodoroOwner, dismiss: () -> Unit, pickTask: () -> Unit) {
    // The whole state is read here because the idle branch also shows the configured work length.
    val s by owner.pomodoro.state.collectAsState()
    val run = s.run
    if (run == null) {
        // Remembering the lambda keyed on owner and dismiss keeps onClick stable across
        // recompositions. dismiss runs before start, so the menu closes first.
        val start = remember(owner, dismiss) {
            {
                dismiss()
                owner.start()
            }
        }
        DropdownMenuItem(
            text = { AppText("Помодоро: ${Pomodoro.minutes(s.work)} работы") },
            onClick = start,
            leadingIcon = { Icon(Icons.Outlined.PlayArrow, null) },
        )
        val pick = remember(dismiss, pickTask) {
            {
                dismiss()
                pickTask()
            }
        }
        DropdownMenuItem(
            text = { AppText("Помодоро на дело") },
            onClick = pick,
            leadingIcon = { Icon(Icons.Outlined.TaskAlt, null) },
        )
        // Returning here keeps the running-state entries from appearing under the idle ones.
        return
    }
    // Ticks on every wall-clock second so the count stays current while the menu is open.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(run) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000 - now % 1_000)
        }
    }
    val accent = if (run.working) MaterialTheme.colorScheme.primary else LocalExtraColors.current.success
    // This disabled entry is a status line, so its click does nothing. The subtraction is
    // unclamped, but pomodoroLeft shows any negative value as 00:00.
    DropdownMenuItem(
        text = { AppText("${if (run.working) "Работа" else "Перерыв"} · осталось ${pomodoroLeft(run.endsAt - now)}", color = accent) },
        onClick = {},
        leadingIcon = { Icon(Icons.Outlined.Timer, null, tint = accent) },
        enabled = false,
    )
    // Skipping is offered only during a break.
    if (!run.working) {
        val swap = remember(owner, dismiss) {
            {
                dismiss()
                owner.skipBreak()
            }
        }
        DropdownMenuItem(
            text = { AppText("Убрать перерыв — на фокус") },
            onClick = swap,
            leadingIcon = { Icon(Icons.Outlined.SkipNext, null) },
        )
    }
    // Stop is offered in both the work and break phases.
    val stop = remember(owner, dismiss) {
        {
            dismiss()
            owner.stop()
        }
    }
    DropdownMenuItem(
        text = { AppText("Остановить") },
        onClick = stop,
        leadingIcon = { Icon(Icons.Outlined.Stop, null) },
    )
}

/**
 * Open tasks a pomodoro can be charged to, at most 40: what is due today first, then overdue
 * one-off tasks oldest first, then undated tasks newest first. Archived items and notes are left out.
 */
fun pomodoroTasks(items: Collection<PlanItem>, today: LocalDate = LocalDate.now()): List<PlanItem> {
    // Only tasks remain; notes are dropped even if they carry the task type.
    val tasks = items.filter { it.type == PlanType.Task && !it.archived && !Notes.isOfNotes(it) }
    // PlanDays.on returns today's entries with their own done flag; .item unwraps each one back to
    // its plan item.
    val forToday = PlanDays.on(tasks, today).filterNot { it.done }.map { it.item }
    // Only one-off tasks count here. A null or unparseable `at` gives null, so the task is left
    // out. The ordering uses the raw `at` value.
    val overdue =
        tasks.filter { !it.done && it.repeat == null && (PlanWhen.parse(it.at)?.date?.isBefore(today) == true) }
            .sortedBy { it.at }
    // Undated tasks are those with no `at` at all, newest createdAt first.
    val undated = tasks.filter { !it.done && it.at == null }.sortedByDescending { it.createdAt }
    // distinctBy keeps the first occurrence, so a task in more than one group stays in its
    // earliest group. The cap of 40 applies after merging.
    return (forToday + overdue + undated).distinctBy { it.id }.take(40)
}

/** Sheet for choosing the task that finished pomodoros are recorded to. */
@Composable
fun FloatingPomodoroTaskSheet(client: HappierClient, dismiss: () -> Unit, pick: (PlanItem) -> Unit) {
    val stored by client.plans.items.collectAsState()
    // today is taken when this runs, so the list is rebuilt only when the stored items change.
    val tasks = remember(stored) { pomodoroTasks(stored.values.map { it.item }) }
    AdaptiveSheet(onDismiss = dismiss) {
        Column(
            Modifier.padding(horizontal = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Помодоро на дело", style = MaterialTheme.typography.titleLarge)
            AppText("Каждый готовый помидор запишется в выбранное дело.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (tasks.isEmpty()) {
                EmptyState(Icons.Outlined.Timer, "Открытых дел на сегодня нет", "Добавьте дело в «Планах» или попросите ассистента.")
            } else {
                Group {
                    tasks.forEachIndexed { i, t ->
                        if (i > 0) RowDivider()
                        // PlanTime.words may return null; such tasks get the fallback label.
                        val s = PlanTime.words(t) ?: "Без даты"
                        // Keying on pick and the task keeps each row's click handler stable.
                        val run = remember(pick, t) { { pick(t) } }
                        ItemRow(t.title, s, onClick = run)
                    }
                }
            }
            // This adds space below the list so the last row does not sit on the sheet's edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** Work and break lengths, plus the pomodoros finished today. */
@Composable
fun FloatingPomodoroSettings(pomodoro: FloatingPomodoro) {
    val s by pomodoro.state.collectAsState()
    Group("Помодоро") {
        // Each option pairs a minute value with its long and short labels. Picking one passes only
        // work to setLengths.
        PickerRow("Работа", listOf(15, 20, 25, 30, 45, 50).map { Option(it, Pomodoro.minutes(it), short = "$it мин") }, s.work, leading = Icons.Outlined.Timer, accent = Hue.Red) { pomodoro.setLengths(work = it) }
        PickerRow("Перерыв", listOf(5, 10, 15).map { Option(it, Pomodoro.minutes(it), short = "$it мин") }, s.rest, leading = Icons.Outlined.Coffee, accent = Hue.Amber) { pomodoro.setLengths(rest = it) }
        // The count comes from a direct today() call, not from the collected state, so it is
        // re-read only when this group recomposes.
        ItemRow("Сегодня", leading = Icons.Outlined.TaskAlt, trailing = { AppText(Pomodoro.tomatoes(pomodoro.today()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp)) }, accent = Hue.Green)
    }
}
