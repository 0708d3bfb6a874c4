package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.describeNextRun
import com.zenmerex.app.ui.automations.describeSchedule
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.JournalEntry
import com.zenmerex.app.ui.JournalRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Switch

@Composable
private fun ColumnScope.scheduleItems(
    list: List<HappierClient.Automation>?,
    onAdd: () -> Unit,
    onToggle: (HappierClient.Automation, Boolean) -> Unit,
    viewingId: MutableState<String?>,
) {
    // A null list means loading and an empty list means none; the add action below shows in every
    // case.
    when {
        list == null -> ItemRow("Загружаю…", icon = Icons.Outlined.EventRepeat, tint = Hue.Amber)
        list.isEmpty() -> ItemRow(
            "Пока нет",
            "Попросите ассистента: «напоминай мне каждый вечер…» — или добавьте сами",
            Icons.Outlined.EventRepeat, tint = Hue.Amber,
        )
        else -> list.forEach { a ->
            val tail = if (a.enabled) describeNextRun(a.nextRunAt)?.let { " · следующий $it" } ?: ""
                       else " · на паузе"
            val (icon, hue) = scheduleLook(a.schedule)
            // The toggle lambda is keyed on both onToggle and the automation, so the switch always
            // reports for the current item and callback. A paused item shows "на паузе"; an
            // enabled one with no next run gets no tail.
            ItemRow(
                a.name, describeSchedule(a.schedule).replaceFirstChar { it.lowercase() } + tail,
                icon, tint = hue,
                trailing = { Switch(a.enabled, remember(onToggle, a) { { on: Boolean -> onToggle(a, on) } }) },
                onClick = remember(a) { { viewingId.value = a.id } },
            )
        }
    }
    ActionRow("Добавить расписание", Icons.Outlined.Add, onClick = onAdd)
}

@Composable
private fun ColumnScope.nightRow(onNight: (() -> Unit)?, night: String) {
    // Without onNight the row shows the time but cannot be opened.
    if (onNight != null) NavRow(
        title = "Сон и обновление памяти",
        subtitle = "Каждую ночь: $night · одно время для всех ассистентов",
        icon = Icons.Outlined.Bedtime, tint = Hue.Blue, onClick = onNight,
    ) else ItemRow(
        "Сон и обновление памяти",
        "Каждую ночь: $night · время — в «Сон»",
        Icons.Outlined.Bedtime, tint = Hue.Blue,
    )
}

@Composable
private fun ColumnScope.waitingCards(waiting: List<com.zenmerex.app.ui.chat.ScheduledRow>) {
    waiting.forEach { com.zenmerex.app.ui.chat.ScheduledCard(it) }
}

@Composable
private fun ColumnScope.runsJournal(runs: List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>) {
    JournalRow(
        entries = runs.map { (a, r) ->
            val late = SchedulePanel.lateText(r.scheduledAt, r.startedAt)
            // "queued" and "claimed" show the same text, and any state not listed here is shown as
            // its raw string. A failure message is cut to its first 60 characters.
            val mark = when (r.state) {
                "succeeded" -> null
                "failed" -> "не получилось" + (r.errorMessage?.let { ": ${it.take(60)}" } ?: "")
                "queued", "claimed" -> "ждёт компьютер"
                "running" -> "идёт"
                "cancelled" -> "отменено"
                else -> r.state
            }
            // listOfNotNull drops a missing day, the null mark of a success and a missing delay,
            // so no empty " · " segments appear.
            JournalEntry(a.name, listOfNotNull(SchedulePanel.runDay(r.scheduledAt), mark, late).joinToString(" · "))
        },
        title = "Последние срабатывания",
        details = "Последние срабатывания",
    )
}
