package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.DayPickerDialog
import com.zenmerex.app.ui.TextButton
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The words of a scheduled row: its text, or the names of its attachments when it has none. */
fun scheduledRowText(s: ScheduledItem): String =
    s.text.ifBlank { s.attachments.joinToString(", ") { it.name } }

/**
 * When a scheduled message goes out, or why it did not: a failure names its code and the attempts
 * made so far; a continuation after the usage limit says so.
 */
fun scheduledStatus(deliverAt: Long, failureCode: String?, trigger: String = "at", attempt: Int = 0): String = when {
    failureCode == "usage-limit-persisted" -> "Не отправлено: лимит ещё не сброшен"
    failureCode != null -> "Не отправлено ($failureCode)" + if (attempt > 0) " · попыток: $attempt" else ""
    trigger == "usage_reset" -> "После сброса лимита — ${MessageTime.scheduleLabel(deliverAt)}"
    else -> "Отправится ${MessageTime.scheduleLabel(deliverAt)}"
}

/** A row of text buttons under a detail sheet, each with its label and action. */
@Composable
fun DetailButtons(vararg buttons: Pair<String, () -> Unit>) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        buttons.forEach { (label, onClick) -> TextButton(onClick = onClick) { AppText(label) } }
    }
}

/**
 * Picks the day and time a message goes out: [at] (or an hour from now) is chosen first;
 * [onSchedule] gets the moment and the schedule text, blank for a single send.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleDialog(
    sendLabel: String,
    scheduleLabel: String,
    at: Long?,
    onSchedule: (Long, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val zone = ZoneId.systemDefault()
    val start = remember(at) { Instant.ofEpochMilli(at ?: (System.currentTimeMillis() + 3_600_000L)).atZone(zone) }
    var day by remember(start) { mutableStateOf(start.toLocalDate()) }
    var picking by remember { mutableStateOf(false) }
    val time = rememberTimePickerState(start.hour, start.minute, is24Hour = true)
    val moment = day.atTime(time.hour, time.minute).atZone(zone).toInstant().toEpochMilli()
    if (picking) {
        DayPickerDialog(onDismiss = { picking = false }, onPick = { day = it }, date = day, today = LocalDate.now(zone))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(sendLabel) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { picking = true }) { AppText(MessageTime.dayLabel(moment, System.currentTimeMillis())) }
                TimeInput(time)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSchedule(moment, "") }, enabled = moment > System.currentTimeMillis()) { AppText(scheduleLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { AppText("Отмена") } },
    )
}
