/*
 * Shows the plans screen. It reads the stored plans from the client, drops the notes, and on the
 * Assistants and All layers adds the assistants' items. It then groups what is shown by time and
 * lists it under a quick-add field and an undated bar. Tapping a row stores its id in `picked`,
 * which is resolved to an item and shown full screen on narrow widths or in a side pane from
 * 840.dp up. Changes go through `PlanItemActions` on the screen's coroutine scope. Sheets for
 * undated plans, a schedule and a day choice are shown while their nullable state is set.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanGroups
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.AutomationSheet
import com.zenmerex.app.ui.automations.EditTarget
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.GroupTitle
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.rememberClock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * A top-level value, so every use passes the same lambda instance across recompositions.
 */
private val withoutDateChipText: @Composable () -> Unit = {
    AppText("Без даты")
}

/**
 * The LazyItemScope receiver lets this be passed directly as item content of a lazy list. The text
 * points to the «Без даты» section above, so it holds only while that section is placed first.
 */
internal val planItemHint: @Composable LazyItemScope.() -> Unit = {
    Hint(
        "С датой пока ничего. Дела без даты — выше, в «Без даты».",
        Modifier.padding(horizontal = 6.dp, vertical = 12.dp),
    )
}

/**
 * Unlike the small decorative icons below, this one and the next carry a content description, so
 * accessibility services read them out.
 */
internal val observersIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Visibility, contentDescription = "Наблюдатели")
}

/**
 * Used as the icon of the add button in the new-task field, where the description gives that
 * button a spoken label.
 */
internal val addToPlansIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = "Добавить в планы")
}

private val withoutDateText: @Composable () -> Unit = {
    AppText("Без даты")
}

/**
 * A null description marks the icon as decorative, so accessibility services skip it; the 18.dp
 * size matches the other small icons in this file.
 */
private val inboxIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Inbox,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val allAssistantsText: @Composable () -> Unit = {
    AppText("Все ассистенты")
}

private val todayText: @Composable () -> Unit = {
    AppText("Сегодня")
}

private val todayIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Today,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val tomorrowText: @Composable () -> Unit = {
    AppText("Завтра")
}

private val eventIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Event,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val calendarMonthIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.CalendarMonth,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

private val inboxIconAlt: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Inbox,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/** Open the plans on [layer], with the schedule [automationId] picked when it is given. */
class PlanScheduleRequest(val layer: AssistantPlans.Layer, val automationId: String? = null)

/** What can be done to a plan from its details. */
class PlanItemActions(
    val edit: (PlanItem) -> Unit,
    val done: (PlanItem, Boolean) -> Unit,
    val toNotes: (PlanItem) -> Unit,
    val remove: (PlanItem) -> Unit,
)

/** An event's colour: the same for the same event, spread over the calendar's hues. */
fun eventHue(item: PlanItem): Hue = EVENT_HUES[Math.floorMod(item.id.hashCode(), EVENT_HUES.size)]

/**
 * Both the order and the size of this list decide an event's colour, so adding or reordering hues
 * recolours existing events. `floorMod` keeps negative hash codes in range: a hash of -7 over 6
 * hues gives index 5, where `%` would give -1.
 */
private val EVENT_HUES = listOf(Hue.Blue, Hue.Green, Hue.Violet, Hue.Orange, Hue.Pink, Hue.Amber)

/** A plan's mark at the start of its row: a tick circle for a task, a coloured dot for an event. */
@Composable
fun PlanMark(item: PlanItem, done: Boolean, onToggle: () -> Unit) {
    // The fixed 48.dp box gives the mark column the same width whether it holds the tick button or
    // the 10.dp dot, so the titles line up.
    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        // Only tasks can be ticked; any other type draws a dot and never calls `onToggle`.
        if (item.type == PlanType.Task) {
            // The title names what a tap will do, so a done task offers "Не сделано".
            IconButton(onClick = onToggle, title = if (done) "Не сделано" else "Сделано") {
                Icon(
                    if (done) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked, null,
                    tint = if (done) Hue.Green.color() else MaterialTheme.colorScheme.outline,
                )
            }
        } else {
            // The colour comes from `eventHue`, so an event keeps the same dot colour on every row
            // and recomposition.
            Box(Modifier.size(10.dp).clip(CircleShape).background(eventHue(item).color()))
        }
    }
}

/**
 * The plans: the undated bar, the dated plans grouped by how soon they come (today, tomorrow,
 * this week, later, past, done) on the chosen layer (mine, the assistants', all), a field for a
 * new task and the details of the one picked. [openRequest] switches the layer and picks a
 * schedule; [ask] opens the chat an assistant's plan came from.
 */
@Composable
fun PlansScreen(
    client: HappierClient,
    modifier: Modifier = Modifier,
    openRequest: PlanScheduleRequest? = null,
    ask: (String) -> Unit,
    prefs: AppPrefs,
    onBack: () -> Unit,
) {
    // Passed to every `saveSoon` and `updateSoon` call below; this scope is cancelled when the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    val stored by client.plans.items.collectAsState()
    val loaded by client.plans.loaded.collectAsState()
    // Read once for the screen's lifetime, so a change of system zone is only picked up after the
    // screen is composed again.
    val zone = remember { ZoneId.systemDefault() }
    val now = rememberClock()
    // Recomputed from `now` on every recomposition, so `today` moves on when the clock crosses
    // midnight.
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    var layer by remember { mutableStateOf(AssistantPlans.Layer.Mine) }
    var picked by remember { mutableStateOf<String?>(null) }
    var undatedOpen by remember { mutableStateOf(false) }
    var dayFor by remember { mutableStateOf<PlanItem?>(null) }
    var draft by remember { mutableStateOf("") }
    var schedule by remember { mutableStateOf<HappierClient.Automation?>(null) }
    // Failures are swallowed so the screen still renders. The effect is keyed on `client`, so
    // loading runs again only for a new client.
    LaunchedEffect(client) { runCatching { client.plans.load() } }
    // `PlanScheduleRequest` is a plain class with identity equality, so a new request with the
    // same values still reruns this. A null request leaves the user's layer and pick alone.
    LaunchedEffect(openRequest) {
        openRequest ?: return@LaunchedEffect
        layer = openRequest.layer
        // The automation id becomes the pick, so it opens only if some shown or personal plan
        // carries that id.
        picked = openRequest.automationId
    }

    // Re-filtered only when the store emits a new map; notes never reach any layer, the undated
    // bar or the details lookup.
    val personal = remember(stored) { stored.values.map { it.item }.filter { !Notes.isOfNotes(it) } }
    // The assistants' layer is requested only on the Assistants and All layers.
    val assistantsLayer = rememberAssistantsLayer(client, layer != AssistantPlans.Layer.Mine, personal, now, zone, today)
    // Assistants shows `items` then `work`, while All adds `together` instead of `items` to the
    // personal plans.
    val shown = when (layer) {
        AssistantPlans.Layer.Mine -> personal
        AssistantPlans.Layer.Assistants -> assistantsLayer.items + assistantsLayer.work
        AssistantPlans.Layer.All -> personal + assistantsLayer.together + assistantsLayer.work
    }
    // Keyed on whole minutes, so grouping reruns at most once a minute unless `shown` changes. For
    // example, `now` of 125_000 and 170_000 both give 2 and reuse the same groups.
    val groups = remember(shown, now / 60_000) { PlanGroups.of(shown, Instant.ofEpochMilli(now), zone) }
    // Built from personal plans only; undated assistant and work plans are counted separately in
    // `untimed`.
    val undated = remember(personal) { PlanGroups.undated(personal) }
    val untimed = assistantsLayer.workUntimed + assistantsLayer.assistantUntimed
    // Falling back to `personal` keeps a plan opened from the undated sheet visible on the
    // Assistants layer, where personal plans are not shown.
    val item = shown.firstOrNull { it.id == picked } ?: personal.firstOrNull { it.id == picked }

    // Remembered per client and scope; the lambdas write through the state setters, so they stay
    // valid across recompositions. Ticking stamps `doneAt` with the current time and unticking
    // clears it. Moving to notes and removing both clear `picked`, which closes the details.
    val actions = remember(client, scope) {
        PlanItemActions(
            edit = { dayFor = it },
            done = { p, on -> client.plans.updateSoon(p.id, scope) { it?.copy(done = on, doneAt = if (on) System.currentTimeMillis() else null) } },
            toNotes = { p -> client.plans.updateSoon(p.id, scope) { it?.let { n -> Notes.toNote(n) } }; picked = null },
            remove = { p -> client.plans.updateSoon(p.id, scope) { it?.copy(archived = true) }; picked = null },
        )
    }
    // `item` may be null here, which happens in the wide pane when nothing is picked, and then
    // `PlanDetails` receives null.
    val details: @Composable (Modifier, (() -> Unit)?) -> Unit = { m, back ->
        if (item != null && isSchedulePlan(item)) {
            val series = assistantEntryOf(item)?.series
            // A work entry's own automation wins; otherwise the schedule is the automation whose
            // id equals the assistant entry's series, and it may be null.
            val automation = workEntryOf(item)?.automation ?: assistantsLayer.automations.firstOrNull { it.id == series }
            // Chat opens only for plans with an assistant entry, using that assistant's session
            // id.
            ScheduleDetails(item, today, automation, m, back, onSchedule = { schedule = automation },
                onChat = assistantEntryOf(item)?.let { e -> { ask(e.assistant.session.id) } })
        } else {
            PlanDetails(item, today, m, actions, back)
        }
    }

    // The entries are provided to everything below, including the rows and the details.
    CompositionLocalProvider(
        LocalAssistantEntries provides assistantsLayer.entries,
        LocalWorkEntries provides assistantsLayer.workEntries,
    ) {
        ProvidePlanAuthors(client) {
            BoxWithConstraints(modifier) {
                // Below 840.dp with a plan picked, only the details are composed and the list is
                // skipped; their back action clears `picked`.
                val wide = maxWidth >= 840.dp
                if (!wide && item != null) {
                    details(Modifier.fillMaxSize()) { picked = null }
                    return@BoxWithConstraints
                }
                Row(Modifier.fillMaxSize()) {
                    // When wide, the list is fixed at 420.dp and the details take the remaining
                    // width through `weight`.
                    Column(if (wide) Modifier.width(420.dp).fillMaxHeight() else Modifier.fillMaxSize()) {
                        PageBar(title = "Планы", onBack = onBack)
                        LayerSwitch(layer, Modifier.padding(horizontal = 16.dp)) { layer = it }
                        // Assistant-layer errors are hidden on the Mine layer, which does not
                        // depend on them.
                        assistantsLayer.error?.takeIf { layer != AssistantPlans.Layer.Mine }?.let {
                            Notice(text = it, error = true, modifier = Modifier.padding(horizontal = 16.dp))
                        }
                        LazyColumn(
                            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Stable keys let the lazy list keep item state, such as the field's
                            // focus, while the groups below change.
                            item(key = "new") {
                                AppTextField(
                                    draft, { draft = it },
                                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                    placeholder = { AppText("Новое дело на сегодня") },
                                    singleLine = true,
                                    trailingIcon = {
                                        if (draft.isNotBlank()) IconButton(onClick = {
                                            client.plans.saveSoon(
                                                PlanItem.made(PlanType.Task, draft.trim(), at = PlanWhen.write(today, null, zone), tz = zone.id),
                                                scope,
                                            )
                                            draft = ""
                                        }, icon = addToPlansIcon)
                                    },
                                )
                            }
                            item(key = "undated") {
                                UndatedBar(undated, untimed.size, Modifier.padding(vertical = 6.dp)) { undatedOpen = true }
                            }
                            // Waiting for `loaded` keeps the empty hint from showing before the
                            // first load finishes.
                            if (loaded && groups.isEmpty()) item(key = "hint", content = planItemHint)
                            groups.forEach { (group, rows) ->
                                item(key = "g:${group.name}") { GroupTitle(group.title, rows.size, Modifier.padding(top = 12.dp)) }
                                // The group name is part of the key, so the same plan listed in
                                // two groups does not give duplicate keys.
                                items(rows, key = { "${group.name}:${it.item.id}" }) { e ->
                                    PlanRow(e, today, e.item.id == picked, onToggle = {
                                        actions.done(e.item, !e.item.done)
                                    }) { picked = e.item.id }
                                }
                            }
                        }
                    }
                    // The side pane passes a null back action because the list stays visible
                    // beside it.
                    if (wide) details(Modifier.weight(1f).fillMaxHeight(), null)
                }
            }
        }
    }

    // Opening a plan from the sheet sets `picked` and closes the sheet in the same step.
    if (undatedOpen) {
        UndatedSheet(
            client, personal, untimed, today,
            onOpen = { picked = it.id; undatedOpen = false },
            onOpenSchedule = { picked = it.id; undatedOpen = false },
            onToggle = { actions.done(it, !it.done) },
            onDismiss = { undatedOpen = false },
        )
    }
    // The assistant's schedule behind a plan: its details, runs, switch, run now, edit and delete.
    schedule?.let { a ->
        AutomationSheet(client, EditTarget(a), onClose = { schedule = null }, onSaved = { schedule = null },
            onChanged = {}, onOpenSession = { ask(it) })
    }
    // Choosing "Без даты" passes a null day, which clears both `at` and `tz`; a chosen day is
    // written with no time in the current zone.
    dayFor?.let { p ->
        DayChoiceSheet("Когда", today, noDate = "Без даты", onDismiss = { dayFor = null }) { day ->
            client.plans.updateSoon(p.id, scope) { it?.copy(at = day?.let { d -> PlanWhen.write(d, null, zone) }, tz = day?.let { zone.id }) }
        }
    }
}

/** One plan in the list: its mark, title and when it comes. */
@Composable
private fun PlanRow(e: PlanGroups.Entry, today: LocalDate, selected: Boolean, onToggle: () -> Unit, onClick: () -> Unit) {
    val p = e.item
    // An unselected row has a fully transparent background, so only the picked row is tinted.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surface.copy(alpha = 0f))
            .clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Assistant plans show the assistant's mark and work plans show the work mark; only the
        // remaining plans get a `PlanMark`, so only their tasks can be ticked from the list.
        assistantEntryOf(p)?.let { AssistantMark(it, 28.dp, Modifier.padding(horizontal = 10.dp)) }
            ?: workEntryOf(p)?.let { Box(Modifier.padding(horizontal = 10.dp)) { WorkMark(it, 28.dp) } }
            ?: PlanMark(p, p.done, onToggle)
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            AppText(p.title, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Assistant plans use the assistant line. Other plans join the time words and
            // "просрочено" with " · ", so an overdue plan without time words shows only
            // "просрочено".
            val words = assistantEntryOf(p)?.let(::assistantLine)
                ?: listOfNotNull(PlanTime.words(p, today), "просрочено".takeIf { e.overdue }).joinToString(" · ")
            // The subtitle is left out when it is empty, so a row can hold the title alone.
            if (words.isNotEmpty()) AppText(words, style = MaterialTheme.typography.bodySmall, color = assistantInk(), maxLines = 1)
        }
        // A trailing gap keeps the text clear of the row's right edge.
        Spacer(Modifier.width(12.dp))
    }
}
