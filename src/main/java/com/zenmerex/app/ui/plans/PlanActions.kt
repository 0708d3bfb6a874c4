/*
 * Holds two plan-item helpers for the UI. undoTo returns a callback that asks the client to update
 * an item back to a saved copy. DayChoiceSheet lists an optional no-date entry, today, tomorrow
 * and a calendar entry. Choosing the calendar entry flips remembered state, so the next
 * composition shows DayPickerDialog instead. Other choices report the day, or null, through onPick
 * and then close the sheet.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.DayPickerDialog
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.OptionSheet

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/** Действие отмены: возвращает пункт к состоянию [before] через обновление в [scope]. */
fun undoTo(client: HappierClient, before: PlanItem, scope: CoroutineScope): () -> Unit = {
    client.plans.updateSoon(before.id, scope) { now -> Notes.placeBack(now ?: before, before) }
}

/**
 * Neither key parses as an ISO date, so the selection handler can tell them apart from day values.
 */
private const val NO_DATE = "none"
private const val PICK = "pick"

/**
 * Быстрый выбор дня: сегодня, завтра или календарь. Пункт без даты
 * показывается, только если передан его текст [noDate].
 */
@Composable
fun DayChoiceSheet(
    title: String,
    today: LocalDate,
    noDate: String? = null,
    onDismiss: () -> Unit,
    onPick: (LocalDate?) -> Unit,
) {
    // Когда выбран «Выбрать день…», вместо списка показывается календарь.
    var calendar by remember { mutableStateOf(false) }
    if (calendar) {
        DayPickerDialog(
            today = today,
            onDismiss = { calendar = false; onDismiss() },
            onPick = onPick,
        )
        // Returning here keeps the option sheet from showing under the calendar.
        return
    }
    val options = buildList {
        if (noDate != null) {
            add(Option(NO_DATE, noDate))
        }
        // Each day option carries its ISO date string as its value, which LocalDate.parse turns
        // back into the date.
        add(Option(today.toString(), "Сегодня", PlanTime.dayWords(today, today.minusDays(7))))
        add(Option(today.plusDays(1).toString(), "Завтра", PlanTime.dayWords(today.plusDays(1), today.minusDays(7))))
        add(Option(PICK, "Выбрать день…"))
    }
    OptionSheet(title, options, "", onDismiss) { v ->
        when (v) {
            // This only switches state, and onPick and onDismiss are left to the calendar.
            PICK -> calendar = true
            NO_DATE -> {
                onPick(null)
                onDismiss()
            }
            else -> {
                onPick(LocalDate.parse(v))
                onDismiss()
            }
        }
    }
}
