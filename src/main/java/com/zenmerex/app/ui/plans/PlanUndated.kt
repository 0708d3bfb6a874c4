/*
 * Shows the plans that have no date: a summary card that opens a sheet, and the sheet itself,
 * which lists undated items with tick, open and "pick a day" actions, a quick-entry field and the
 * untimed schedules. The card only counts and previews, while the sheet derives its list from
 * PlanGroups.undated over all. The sheet keeps its own set of items ticked here so they stay on
 * screen. Changes go through client.plans: saveSoon for a new task and updateSoon for a chosen
 * day. Picking a day takes two steps: the row button stores the item in dayFor, and that makes
 * DayChoiceSheet appear until it is dismissed.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.plans.PlanGroups
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.outlined.Add

/**
 * Строка-сводка «Без даты»: сколько дел без даты и расписаний на паузе — и заголовки дел.
 *
 * Если нет ни дел, ни расписаний — ничего не показывает.
 */
@Composable
fun UndatedBar(
    undated: List<PlanItem>,
    schedules: Int,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    // The badge adds items and paused schedules, so 2 undated items plus 1 schedule show "3", and
    // the preview lists the two titles joined with " · ".
    val count = undated.size + schedules
    if (count == 0) return
    // Нет дел — в строке только число расписаний на паузе.
    val preview = undated.joinToString(" · ") { it.title }
        .ifEmpty { "на паузе: $schedules" }
    // The whole card is a single tap target that calls onOpen, and nothing inside it handles
    // clicks of its own.
    CardSurface(
        modifier.fillMaxWidth(),
        onClick = onOpen,
    ) {
        Row(
            Modifier
                .heightIn(min = 64.dp)
                .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(Icons.Outlined.Inbox, Hue.Amber)
            // weight(1f) gives the text column all the leftover width, which keeps the count and
            // the arrow pinned to the end of the row.
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                AppText("Без даты", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // The preview is cut to one line with an ellipsis, so a long run of titles never
                // makes the card taller.
                AppText(
                    text = preview,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            AppText(
                count.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
                Modifier.padding(start = 4.dp),
                tint = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

/**
 * Всё без даты: дела (отметить, открыть, назначить день), расписания без времени
 * и быстрый ввод нового дела.
 */
@Composable
fun UndatedSheet(
    client: HappierClient,
    all: Collection<PlanItem>,
    schedules: List<HappierClient.Automation>,
    today: LocalDate,
    onOpen: (PlanItem) -> Unit,
    onOpenSchedule: (HappierClient.Automation) -> Unit,
    onToggle: (PlanItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // This composition-bound scope is handed to client.plans.saveSoon and updateSoon, both for the
    // quick entry and for the chosen day.
    val scope = rememberCoroutineScope()
    // The zone is read once per sheet, so the stored date and the tz id written next to it always
    // come from the same zone.
    val zone = remember { ZoneId.systemDefault() }
    // Дела, отмеченные в этом листе: для PlanGroups.undated они считаются невыполненными,
    // поэтому остаются в списке после тапа.
    val kept = remember { mutableStateOf(setOf<String>()) }
    // This is recomputed when all or kept changes. Each item that is in kept and done is passed in
    // as not done, so PlanGroups.undated does not drop it. For example, if item x is ticked here,
    // kept is {x} and x stays listed, and the id lookup brings back the real x, which is drawn
    // struck through.
    val shown = remember(all, kept.value) {
        PlanGroups.undated(all.map { if (it.id in kept.value && it.done) it.copy(done = false) else it })
            // Восстанавливаем оригинал из all (первый, с тем же id), чтоб PlanByline/PlanMark
            // видели настоящий done.
            .map { i -> all.first { it.id == i.id } }
    }
    // Дело, для которого открыт выбор дня.
    val dayFor = remember { mutableStateOf<PlanItem?>(null) }
    // Текст быстрого ввода.
    val draft = remember { mutableStateOf("") }

    // Closing the outer sheet calls onDismiss, while the day picker below is shown and closed by
    // dayFor alone.
    AdaptiveSheet(onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
        ) {
            AppText(
                "Без даты",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 4.dp),
            )
            // Дела и поле ввода — одна карточка с разделителями.
            Group(modifier = Modifier.padding(top = 4.dp)) {
                // A divider goes before every row except the first, so n rows get n − 1 dividers
                // between them.
                shown.forEachIndexed { idx, p ->
                    if (idx > 0) RowDivider(true)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 60.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The id is added to kept before onToggle, so the row survives the item
                        // turning done. kept is never cleared while the sheet lives, so an item
                        // ticked twice also stays.
                        PlanMark(p, p.done) { kept.value = kept.value + p.id; onToggle(p) }
                        // Only the text column opens the item, which keeps the mark and the "На
                        // день" button as separate tap targets.
                        Column(
                            Modifier.weight(1f).clickable(role = Role.Button) { onOpen(p) }.padding(vertical = 10.dp),
                        ) {
                            AppText(
                                p.title, style = MaterialTheme.typography.bodyLarge,
                                textDecoration = if (p.done) TextDecoration.LineThrough else null,
                                // Длинное дело обрезаем двумя строками с многоточием;
                                // полный текст — открыв дело.
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            // The byline gets today from the caller, so any relative wording
                            // depends on the date that was passed in.
                            PlanByline(p, today, Modifier.padding(top = 3.dp))
                        }
                        // Невыполненной задаче — кнопка «На день» прямо на строке.
                        if (p.type == PlanType.Task && !p.done) {
                            Row(
                                Modifier.padding(start = 8.dp, end = 12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Storing the item in dayFor is the only thing that opens the day
                                // picker, and one item at a time can have it open.
                                RowActionButton("На день") { dayFor.value = p }
                            }
                        }
                    }
                }
                // The divider above the input only appears when there are rows above it, so an
                // empty list leaves the field alone in the card.
                if (shown.isNotEmpty()) RowDivider(true)
                // The send button is enabled only for non-blank text. The Done key is not gated,
                // but addDraft trims the text and ignores blank input anyway.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Тот же сабмит, что и клавиша «Готово» у поля.
                    IconButton(onClick = { addDraft(client, scope, draft) }, enabled = draft.value.isNotBlank()) {
                        Icon(Icons.AutoMirrored.Outlined.Send, null)
                    }
                    AppTextField(
                        value = draft.value, onValueChange = { draft.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        placeholder = { AppText("Новое дело") },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { addDraft(client, scope, draft) }),
                        singleLine = true,
                    )
                }
            }
            // The hint appears only when there are neither items nor schedules, and the
            // quick-entry field above still shows.
            if (shown.isEmpty() && schedules.isEmpty()) {
                Hint(
                    "Дел без даты нет — всё в календаре.",
                    modifier = Modifier.padding(start = 6.dp, top = 8.dp),
                )
            }

            // Untimed schedules come after the card and get the client and the schedule-open
            // callback.
            if (schedules.isNotEmpty()) {
                UntimedSchedules(schedules, client, onOpenSchedule)
            }
        }
    }

    // The picker is composed next to AdaptiveSheet, not inside it, and only while dayFor holds an
    // item. Its dismiss action sets dayFor back to null.
    dayFor.value?.let { asked ->
        val subtitle = "«${asked.title}» — на день"
        DayChoiceSheet(
            subtitle,
            today,
            onDismiss = { dayFor.value = null },
            onPick = { pickedDay ->
                if (pickedDay != null) {
                    // A null pick writes nothing. Otherwise at is built from the day with no time
                    // in the system zone, tz gets that zone's id, and an item that is already
                    // missing stays null.
                    client.plans.updateSoon(asked.id, scope) { it?.copy(at = PlanWhen.write(pickedDay, null, zone), tz = zone.id) }
                }
            },
        )
    }
}

/**
 * Общий хвост ввода в «Без даты» — и кнопка, и клавиша «Готово»: пустой ввод
 * пропускается, иначе задача без даты сохраняется и поле очищается.
 */
private fun addDraft(client: HappierClient, scope: CoroutineScope, draft: MutableState<String>) {
    // Surrounding spaces are dropped, so "  milk " is saved as "milk" and text made only of spaces
    // saves nothing.
    val t = draft.value.trim()
    if (t.isEmpty()) return
    // The new item is an undated Task built from the trimmed text, and the field is cleared right
    // after the save call returns.
    client.plans.saveSoon(PlanItem.made(PlanType.Task, t), scope)
    draft.value = ""
}

/**
 * This is a reusable icon for adding an undated item, and it carries a spoken content description.
 */
internal val planUndatedAddIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = "Добавить дело без даты")
}

/**
 * This is a reusable title for creating a new undated item.
 */
internal val planUndatedNewTitle: @Composable () -> Unit = {
    AppText("Новое дело без даты")
}
