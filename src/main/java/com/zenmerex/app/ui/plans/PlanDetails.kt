/*
 * Renders the detail pane for a plan entry in two variants. PlanDetails serves the user's own
 * tasks and events and sends edit, done, move-to-notes and delete through PlanItemActions.
 * ScheduleDetails serves entries that come from an assistant's alarm, schedule or night work. It
 * only displays them and offers the schedule and chat as exits. Both variants build the same
 * scrollable column capped at 720 dp, with a header card holding the title and the whenWords text,
 * and grouped rows below it. The presence of onBack switches the layout: a non-null onBack adds a
 * compact PageBar, while a null one adds top padding and, in PlanDetails, moves the edit button
 * into the header.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.describeSchedule
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.LocalBarInsets

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Детали записи: шапка с меткой типа и кнопкой «Изменить», строки «Напоминает» / «Повтор», действия. */
@Composable
fun PlanDetails(
    item: PlanItem?,
    today: LocalDate,
    modifier: Modifier = Modifier,
    actions: PlanItemActions,
    onBack: (() -> Unit)?,
) {
    Column(modifier.fillMaxSize()) {
        // With a back handler the edit control sits in the bar, and it appears only once an item
        // is selected.
        if (onBack != null) {
            PageBar(title = null, onBack = onBack, compact = true) {
                if (item != null) IconButton(onClick = { actions.edit(item) }) {
                    Icon(Icons.Outlined.Edit, contentDescription = "Изменить")
                }
            }
        }
        // weight(1f) makes this box take whatever height remains below the optional bar, so the
        // inner column scrolls within that space.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The bottom padding is 96 dp plus the bottom inset from LocalBarInsets, so the last
            // rows can scroll clear of what overlaps the bottom edge.
            Column(
                Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = if (onBack != null) 0.dp else 12.dp, bottom = 96.dp + LocalBarInsets.current.bottom),
            ) {
                // return@Column ends only this column's content, so a null item shows the empty
                // state alone. The bar above still renders, without its edit icon.
                if (item == null) {
                    EmptyState(Icons.Outlined.EventNote, "Выберите запись слева", "Здесь будут её подробности.", Modifier.padding(top = 8.dp))
                    return@Column
                }

                // Без верхней панели кнопка «Изменить» живёт в шапке.
                Header(item, today, edit = if (onBack == null) ({ actions.edit(item) }) else null)

                // A task with a repeat rule is not treated as a plain task here, so recurring
                // tasks get no Done switch.
                val recurring = item.repeat != null
                val asTask = item.type == PlanType.Task && !recurring

                Group {
                    if (asTask) {
                        SwitchRow(
                            label = "Сделано",
                            sub = null,
                            checked = item.done,
                            icon = Icons.Outlined.CheckCircle,
                            tint = Hue.Green,
                            onCheckedChange = { actions.done(item, it) },
                        )
                    }

                    // reminder is null when the entry has no remind field or when the author
                    // lookup for its chat yields nothing. In that case the row shows "Никто" with
                    // no subtitle.
                    val reminder = item.remind?.let { LocalPlanAuthors.current.of(it.chat) }
                    NavRow(
                        "Напоминает",
                        sub = if (reminder != null) {
                            // The branches are checked in order, so an event wins over recurrence.
                            // A repeating event therefore reads "за час и после встречи", and only
                            // a one-off task falls through to "в срок".
                            when {
                                item.type == PlanType.Event -> "за час и после встречи"
                                recurring -> "каждый раз"
                                else -> "в срок"
                            }
                        } else null,
                        icon = Icons.Outlined.NotificationsNone,
                        value = reminder?.name ?: "Никто",
                        tint = Hue.Amber,
                        onClick = { actions.edit(item) },
                    )

                    // The repeat wording gets the parsed date of item.at, or null when that string
                    // does not parse. An entry without a repeat rule shows "Не повторять".
                    NavRow(
                        "Повтор",
                        icon = Icons.Outlined.Repeat,
                        value = item.repeat?.let { PlanTime.repeatWords(it, PlanWhen.parse(item.at)?.date, title = true) } ?: "Не повторять",
                        tint = Hue.Green,
                        onClick = { actions.edit(item) },
                    )
                }

                // Blank text counts as absent, so no empty text group is drawn.
                val text = item.text?.takeIf { it.isNotBlank() }
                if (text != null) {
                    // Only events give this group a heading. For tasks the text appears untitled.
                    Group(if (item.type == PlanType.Event) "Итоги" else null) {
                        SelectionContainer {
                            AppText(
                                text,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                            )
                        }
                    }
                }

                Group {
                    // Moving to notes is offered only for tasks, while delete is always present
                    // and styled as dangerous.
                    if (item.type == PlanType.Task) ActionRow("Перенести в заметки", Icons.AutoMirrored.Outlined.StickyNote2, onClick = { actions.toNotes(item) })
                    ActionRow("Удалить", Icons.Outlined.DeleteOutline, danger = true, onClick = { actions.remove(item) })
                }
            }
        }
    }
}

/**
 * Header card for PlanDetails, showing the type label, completion or past marker, title, when-text
 * and authorship. It is tinted by event hue for events and by the theme's primary color for tasks.
 */
@Composable
private fun Header(item: PlanItem, today: LocalDate, edit: (() -> Unit)?) {
    val isEvent = item.type == PlanType.Event
    // Whether an entry is over is judged by its end when it has one, otherwise by its start.
    val end = item.end ?: item.at
    val w = PlanWhen.parse(end)
    // over stays false for repeating entries and for unparseable dates. With a time it compares
    // the exact instant in the system zone against now. For example, an end of today 09:00 counts
    // as over at 10:00. Date-only values are compared with today, so an entry dated today is not
    // over until tomorrow.
    val over = w != null && item.repeat == null && (w.time?.let { w.date.atTime(it).atZone(ZoneId.systemDefault()).toInstant() < Instant.now() } ?: w.date.isBefore(today))
    val tint = if (isEvent) eventHue(item).color() else MaterialTheme.colorScheme.primary

    // Event cards mix 14% of the tint into the normal card color, while tasks keep the plain card
    // color.
    CardSurface(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        color = if (isEvent) lerp(cardColor(), tint, 0.14f) else cardColor(),
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(if (isEvent) Icons.Outlined.Event else Icons.Outlined.TaskAlt, null, Modifier.size(18.dp), tint = tint)
                Spacer(Modifier.width(6.dp))
                // The label joins up to three parts with " · ". The "прошло" marker appears only
                // for past events and "сделано" only for done tasks, giving for example the type
                // title followed by " · сделано".
                AppText(
                    listOfNotNull(item.type.title, if (over && isEvent) "прошло" else null, if (item.done && !isEvent) "сделано" else null).joinToString(" · "),
                    style = MaterialTheme.typography.labelLarge, color = tint, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // PlanDetails passes an edit callback only when there is no top bar, so exactly
                // one edit control is shown.
                if (edit != null) {
                    PillButton("Изменить", edit, kind = ButtonKind.Secondary, size = ButtonSize.Small, icon = Icons.Outlined.Edit)
                }
            }
            AppText(item.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            AppText(whenWords(item, today), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp))
            PlanAuthorship(item, today, Modifier.padding(top = 10.dp))
        }
    }
}

/**
 * Builds the human-readable time line from item.at and returns "Без даты" when it does not parse.
 * The en dash in the span becomes a spaced em dash, so "10:00–11:00" reads "10:00 — 11:00".
 * Repeating entries get the repeat wording followed by " в " and the span. Others get the day
 * wording followed by ", " and the span. The span part is dropped entirely when it is null, and
 * the first character is uppercased.
 */
private fun whenWords(item: PlanItem, today: LocalDate): String {
    val w = PlanWhen.parse(item.at) ?: return "Без даты"
    val span = PlanTime.span(item)?.replace("–", " — ")
    val repeat = item.repeat
    val s = when {
        repeat != null -> "${PlanTime.repeatWords(repeat, w.date)}${span?.let { " в $it" } ?: ""}"
        else -> "${PlanTime.dayWords(w.date, today)}${span?.let { ", $it" } ?: ""}"
    }
    return s.replaceFirstChar { it.uppercase() }
}

/**
 * Детали «дела ассистента» — записи из его будильника, расписания или ночной работы.
 * Здесь она видна, а меняется — в его расписании.
 */
@Composable
fun ScheduleDetails(
    item: PlanItem,
    today: LocalDate,
    automation: HappierClient.Automation?,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)?,
    onSchedule: () -> Unit,
    onChat: (() -> Unit)?,
) {
    // whose prefers the assistant's name. Failing that it uses the title of the work entry's agent
    // kind, falling back to "Работа" when the kind is unknown. If the item is neither an assistant
    // entry nor a work entry, nothing is rendered at all.
    val source = assistantEntryOf(item)
    val work = workEntryOf(item)
    val whose = source?.assistant?.name ?: work?.let { AgentKind.of(it.automation.agent)?.title ?: "Работа" } ?: return

    Column(modifier.fillMaxSize()) {
        if (onBack != null) PageBar(title = null, onBack = onBack, compact = true)
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = if (onBack != null) 0.dp else 12.dp, bottom = 96.dp + LocalBarInsets.current.bottom),
            ) {
                // ── Шапка: чьё это дело + само дело + когда ──
                CardSurface(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Because of the early return above, one of these two branches always
                            // matches.
                            when {
                                source != null -> AssistantMark(source, 22.dp)
                                work != null -> WorkMark(work, 22.dp)
                            }
                            Spacer(Modifier.width(8.dp))
                            AppText(
                                when (source?.kind) {
                                    null -> "Расписание"
                                    AssistantPlans.Kind.Alarm -> "Будильник ассистента"
                                    AssistantPlans.Kind.Night -> "Ночная работа ассистента"
                                    AssistantPlans.Kind.Schedule -> "Расписание ассистента"
                                },
                                color = assistantInk(),
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        AppText(
                            item.title,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                        AppText(
                            whenWords(item, today),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        // This line appears only when the assistant entry names something it waits
                        // for, quoted in the text.
                        source?.waitsFor?.let {
                            AppText(
                                "Подождёт, пока закончится «$it»",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }

                // Without an automation only the owner row shows. The pause row appears only for a
                // known automation that is disabled.
                Group {
                    InfoRow("Чьё", whose)
                    if (automation != null) InfoRow("Повтор", describeSchedule(automation.schedule))
                    if (automation != null && !automation.enabled) InfoRow("Сейчас", "На паузе")
                }

                // A blank or missing prompt hides the whole "Что сделает" group.
                automation?.prompt?.takeIf { it.isNotBlank() }?.let {
                    Group("Что сделает") {
                        SelectionContainer {
                            AppText(
                                it,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                            )
                        }
                    }
                }

                Group(description = "Это дело ассистента: здесь его видно, а меняется оно в его расписании.") {
                    // The label changes with whether an automation is known, but the click always
                    // goes to onSchedule.
                    NavRow(
                        if (automation != null) "Изменить расписание" else "Запланировано у ассистента",
                        icon = Icons.Outlined.Repeat,
                        tint = Hue.Violet,
                        onClick = onSchedule,
                    )
                    // The chat row exists only when the caller supplies a chat handler.
                    onChat?.let {
                        NavRow("Открыть чат", icon = Icons.AutoMirrored.Outlined.Chat, tint = Hue.Blue, onClick = it)
                    }
                }
            }
        }
    }
}
