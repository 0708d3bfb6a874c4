/*
 * Supplies Compose helpers for plan screens that show assistant and scheduled-work entries next to
 * personal plan items. Two composition locals carry id-keyed entry maps, and the lookup helpers
 * resolve a PlanItem against them. rememberAssistantsLayer reads sessions and settings from the
 * client and polls automations while active. It also combines each assistant's scheduled flow and
 * builds assistant and work catalogs over a shared time window. The result is packed into one
 * AssistantsLayer, which includes a refresh callback.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.PlanDays
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.sessions.AgentAvatar

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine

/**
 * The default is an empty map, so a lookup made outside a provider returns null instead of
 * failing.
 */
val LocalAssistantEntries = compositionLocalOf<Map<String, AssistantPlans.Entry>> { emptyMap() }

val LocalWorkEntries = compositionLocalOf<Map<String, SchedulePlans.Entry>> { emptyMap() }

@Composable
fun workEntryOf(item: PlanItem): SchedulePlans.Entry? = LocalWorkEntries.current[item.id]

/**
 * True when the item's id appears in either the assistant map or the work map.
 */
@Composable
fun isSchedulePlan(item: PlanItem): Boolean = assistantEntryOf(item) != null || workEntryOf(item) != null

@Composable
fun WorkMark(e: SchedulePlans.Entry, size: Dp) {
    // AgentKind.of yields null for an agent it does not recognise, and the generic work icon in
    // assistantInk is then drawn instead.
    val agent = AgentKind.of(e.automation.agent)
    if (agent != null) AgentAvatar(agent, size)
    else Icon(Icons.Outlined.WorkOutline, null, Modifier.size(size), assistantInk())
}

/**
 * The assistant map is consulted only for items AssistantPlans.isAssistants accepts, so any other
 * item gets null even if its id is a key.
 */
@Composable
fun assistantEntryOf(item: PlanItem): AssistantPlans.Entry? = if (AssistantPlans.isAssistants(item))
    LocalAssistantEntries.current[item.id] else null

@Composable
fun AssistantMark(e: AssistantPlans.Entry, size: Dp, modifier: Modifier = Modifier) =
    AssistantAvatar(e.assistant.name, e.assistant.avatar, size, modifier)

/**
 * The suffix is appended only when waitsFor is non-null; otherwise the line is just the
 * assistant's name.
 */
fun assistantLine(e: AssistantPlans.Entry): String =
    e.assistant.name + (e.waitsFor?.let { " · ↷ после «$it»" } ?: "")

@Composable
fun assistantInk() = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
fun LayerSwitch(layer: AssistantPlans.Layer, modifier: Modifier = Modifier, onLayer: (AssistantPlans.Layer) -> Unit) {
    // The options are every Layer value paired with its title, in declaration order.
    SegmentedControl(
        AssistantPlans.Layer.entries.map { it to it.title },
        layer,
        modifier.testTag("plans-layers"),
        height = 44.dp,
        onLayer = onLayer
    )
}

@Composable
fun rememberAssistantsLayer(
    client: HappierClient,
    active: Boolean,
    personal: List<PlanItem>,
    now: Long,
    zone: ZoneId,
    around: LocalDate
): AssistantsLayer {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val assistants = remember(sessions, settings) { Assistants.list(sessions.values, settings) }
    // These ids key both the polling effect and the scheduled-flow combination, so a change in the
    // assistant set restarts both.
    val ids = assistants.map { it.session.id }

    // Stays null until the first successful load, which lets the layer report not-loaded
    // separately from an empty list.
    var automations by remember { mutableStateOf<List<HappierClient.Automation>?>(null) }
    // Incremented by the refresh callback handed out in the layer; changing this key cancels the
    // running loop and reloads at once.
    var tick by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // While active, reload automations and scheduled items every two minutes.
    LaunchedEffect(active, tick, ids) {
        // An inactive screen starts no loop; an active loop runs until a key changes or the
        // composable leaves.
        if (!active) return@LaunchedEffect
        while (true) {
            // A failure keeps the previous automations and sets the error text, while a success
            // clears the error.
            runCatching { client.listAutomations() }
                .onSuccess { automations = it; error = null }
                .onFailure { error = ErrorText.of(it, "Не удалось загрузить расписания") }
            // Failures of individual per-session refreshes are ignored, so one bad session does
            // not stop the others.
            for (id in ids) runCatching { client.refreshScheduled(id) }
            delay(120_000)
        }
    }

    val scheduled by remember(ids) {
        // combine needs at least one flow, so an empty id list uses a constant empty map.
        // Otherwise ids are zipped in order with the latest values.
        if (ids.isEmpty()) kotlinx.coroutines.flow.flowOf(emptyMap())
        else combine(ids.map { client.scheduled(it) }) { ids.zip(it.toList()).toMap() }
    }.collectAsState(emptyMap())
    val targets = (automations ?: emptyList()).mapNotNull { it.existingSessionId }.toSet()
    // Adds assistant sessions that automations target but that are missing from the main list, so
    // their schedules can still be placed.
    val scheduleAssistants = remember(assistants, sessions, settings, automations) {
        assistants + sessions.values
            .filter { it.id in targets && it.id !in ids && Assistants.isAssistant(it) }
            .map { s ->
                Assistants.Assistant(
                    s, Assistants.assistantSlug(s)!!,
                    Assistants.avatarOf(settings, s), Assistants.nameOf(settings, s)
                )
            }
    }

    val nightStart = AssistantSleepTime.start(settings)
    val nightZone = AssistantSleepTime.zone(settings)
    // Keying on now / 60_000 rebuilds at most once per clock minute rather than on every
    // millisecond change.
    val built = remember(active, scheduleAssistants, sessions, automations, scheduled, personal, now / 60_000, around, nightStart, nightZone) {
        if (!active) emptyList() else {
            val r = PlanDays.weekOf(around)
            val weekZ = r.atStartOfDay(zone).toInstant()
            // The window starts one day before the earlier of now and the start of
            // PlanDays.weekOf(around). It ends at the later of now plus 35 days and the start of
            // the eighth day after around.
            val fromK = minOf(Instant.ofEpochMilli(now), weekZ).minus(Duration.ofDays(1))
            val toK = maxOf(
                Instant.ofEpochMilli(now).plus(Duration.ofDays(35)),
                around.plusDays(8).atStartOfDay(zone).toInstant()
            )
            // Only automations that SchedulePlans.hasTime accepts are placed. The predicate
            // selects main-list assistants whose session agent is claude.
            AssistantPlans.build(scheduleAssistants, (automations ?: emptyList()).filter { SchedulePlans.hasTime(it, sessions) }, scheduled, fromK, toK, zone, personal,
                { it.session.id in ids && it.session.agent == AgentKind.claude },
                nightStart, nightZone)
        }
    }
    // Uses the same window as the assistant build but is computed whether or not the layer is
    // active.
    val workCatalog = remember(active, assistants, sessions, automations, now / 60_000, around) {
        val k = Instant.ofEpochMilli(now)
        SchedulePlans.build(
            assistants, sessions, automations.orEmpty(),
            minOf(k, PlanDays.weekOf(around).atStartOfDay(zone).toInstant()).minus(Duration.ofDays(1)),
            maxOf(k.plus(Duration.ofDays(35)), around.plusDays(8).atStartOfDay(zone).toInstant()),
            zone
        )
    }
    // now is not a key here, so k comes from the composition that last changed a key. next()
    // therefore counts from at most about a minute earlier while active.
    return remember(built, workCatalog, automations, error) {
        val k = Instant.ofEpochMilli(now)
        AssistantsLayer(
            AssistantPlans.items(built, zone), AssistantPlans.items(AssistantPlans.next(built, k, zone), zone),
            AssistantPlans.items(AssistantPlans.together(built), zone),
            AssistantPlans.items(AssistantPlans.next(AssistantPlans.together(built), k, zone), zone),
            built.associateBy { it.id }, automations != null,
            { tick++ }, automations ?: emptyList(),
            SchedulePlans.items(workCatalog.work, zone),
            SchedulePlans.items(SchedulePlans.next(workCatalog.work, k, zone), zone),
            workCatalog.work.associateBy { it.id }, workCatalog.workUntimed, workCatalog.assistantUntimed, error
        )
    }
}
