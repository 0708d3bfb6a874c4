/*
 * Settings screens for connected computers and subscription limits, all driven by the flows on
 * HappierClient and by AppPrefs. The computers list filters out revoked machines, orders them
 * through MachineOrder.steady and splits them into recent ones and a folded group of long-silent
 * ones; the per-device hidden set from prefs applies only to that silent group. A computer page
 * collects its refresh counter and its sheet flags as remembered states and passes them to
 * ComputerPageBody, whose rows change them; the sheets themselves are drawn at the end of
 * ComputerPage. Limit cards turn one ProviderUsage reading into a header, per-window scales with
 * reset times, a staleness note and the machines the limit covers. A restart sheet runs the
 * restart job and shows its progress and outcome.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.ui.TextBlock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.PartsBar
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.theme.LocalExtraColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupHeading
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.StatusDot
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.runtime.mutableIntStateOf
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.sync.UsageProbe
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.ProviderUsageCard
import com.zenmerex.app.ui.quietStyle
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Icon
import com.zenmerex.app.ui.AppChip
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.sessions.AgentTile
import com.zenmerex.app.ui.sessions.agentColor
import com.zenmerex.app.ui.sessions.relativeTime
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.ui.draw.clip
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.RowActionButton
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.NavRow

/** 14 дней. */
private const val LONG_SILENT_MS = 1_209_600_000L

/** цвета полос на шкале окна, по кругу. */
private val LaneHues = listOf(Hue.Violet, Hue.Green, Hue.Pink, Hue.Blue, Hue.Amber)

/**
 * The label and enabled flag follow LimitsRefresh.running, so the button stays disabled while a
 * refresh runs. The click lambda is remembered on client and scope, so recompositions reuse the
 * same instance.
 */
@Composable
fun LimitsRefreshButton(client: HappierClient) {
    // This scope belongs to the composition and is handed to LimitsRefresh.start together with the
    // client.
    val scope = rememberCoroutineScope()
    val running by LimitsRefresh.running.collectAsState()
    PillButton(
        if (running) "Обновляю…" else "Обновить лимиты",
        remember(client, scope) { { LimitsRefresh.start(client, scope) } },
        kind = ButtonKind.Secondary,
        size = ButtonSize.Small,
        icon = Icons.Outlined.Refresh,
        enabled = !running,
    )
}

/**
 * Draws nothing at all when the card has no usage reading. Otherwise it wraps the private overload
 * in a clickable card.
 */
@Composable
fun LimitCard(
    card: LimitCards.Card,
    machines: Map<String, MachineInfo>,
    state: ConnectedAccounts.State,
    onClick: () -> Unit,
    onComputer: (String) -> Unit,
) {
    // без данных об использовании карточку не рисуем
    val u = card.usage ?: return
    // Read once, so the staleness check, the windows list and the reset texts in the private
    // overload all use the same instant.
    val now = System.currentTimeMillis()
    // staleness is checked against the time of this composition.
    val old = LimitCards.old(u, now)
    // May be null; the private overload and agentColor both accept a missing agent.
    val agent = AgentKind.of(card.agentId)
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    CardSurface(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        onClick = onClick,
    ) {
        // Kotlin picks the private overload by its longer parameter list; it draws the body inside
        // the card.
        LimitCard(old, card, agent, u, quiet, state, now, machines, onComputer)
    }
}

/**
 * Draws one window's bar and its legend lines. There are two modes: a split PartsBar with coloured
 * dots when the "others" share is known and usage is below 90 %, or else a single LimitBar that
 * turns to the danger colour at 90 % and above, with undotted legend lines.
 */
@Composable
private fun WindowScale(w: LimitCards.Window, pct: Double, color: Color) {
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant

    // Local helper for one legend line; the 8dp dot and its 6dp gap appear only when a colour is
    // given.
    @Composable
    fun line(text: String, dot: Color?) {
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (dot != null) {
                Box(Modifier.size(8.dp).background(dot, CircleShape))
                Spacer(Modifier.width(6.dp))
            }
            Text(text, color = quiet, style = MaterialTheme.typography.bodySmall)
        }
    }

    // The 90 % threshold matches the percentage colouring in the card body. For example, pct 92
    // gives danger = true, so no split is drawn and the plain bar is red, even if lane shares are
    // known.
    val danger = pct >= 90.0
    // разбивка по полосам — только когда известна доля «остальных» и окно не на грани
    val parts = w.others?.takeIf { !danger }?.let { others ->
        w.lanes.mapIndexed { i, l ->
            (l.sharePct!! / 100).toFloat() to LaneHues[i % LaneHues.size].color()
        } + ((others / 100).toFloat() to color)
    }
    // Example: lanes with sharePct 30 and 20 and others = 10 give segments 0.3 Violet, 0.2 Green
    // and 0.1 in the agent colour. Lane shares are force-unwrapped when the parts are built, so
    // this branch expects every lane to carry a share whenever others is set. A sixth lane would
    // wrap round to Violet again.
    if (parts != null) {
        PartsBar(parts, Modifier.padding(top = 8.dp))
    } else {
        LimitBar(
            (pct / 100).toFloat(),
            if (danger) LocalExtraColors.current.danger else color,
            Modifier.padding(top = 8.dp),
        )
    }
    // Lane dots use the same index-modulo colour as their bar segment, so the legend matches the
    // split bar. They are left out when the plain bar was drawn.
    w.lanes.forEachIndexed { i, l ->
        line(
            LimitCards.laneText(l, w),
            if (parts != null) LaneHues[i % LaneHues.size].color() else null,
        )
    }
    // The "others" line takes the agent colour, which is the same as the last segment of the split
    // bar.
    w.others?.let {
        line(LimitCards.othersText(it, w), if (parts != null) color else null)
    }
}

// Null when there is no reset time or it has already passed; otherwise the time of day,
// prefixed with the weekday when the reset is not today.
fun limitResetText(resetAt: Long?, now: Long = System.currentTimeMillis()): String? =
    resetAt?.takeIf { it > now }?.let { end ->
        val ru = Locale("ru")
        // Compares calendar days as yyyyMMdd strings in the default time zone. For example, with
        // now at Monday 10:00, a reset at Monday 15:30 gives "сброс в 15:30", while a reset at
        // Tuesday 09:00 gives the short weekday name, lowercased and without its trailing dot,
        // followed by " 09:00". A resetAt equal to now counts as passed and yields null.
        val sameDay = SimpleDateFormat("yyyyMMdd", ru).format(Date(end)) ==
            SimpleDateFormat("yyyyMMdd", ru).format(Date(now))
        // A new formatter is built for each use instead of one being kept and shared between
        // calls.
        val time = SimpleDateFormat("HH:mm", ru).format(Date(end))
        if (sameDay) "сброс в $time"
        else "${SimpleDateFormat("EE", ru).format(Date(end)).lowercase().trimEnd('.')} $time"
    }

// Summary of the most used, still current limit; `short` leaves out the provider name.
@Composable
fun rememberLimitsLine(client: HappierClient, short: Boolean = false): String? {
    // Every new readings map triggers recomposition, and the remember below recomputes only then
    // or when short changes.
    val readings by client.usage.collectAsState()
    // now is read inside the remember block, so outdated() and worst() judge against the moment
    // the readings last changed, not against each frame.
    return remember(readings, short) {
        val now = System.currentTimeMillis()
        // Drops readings that are outdated, pairs each remaining reading with the meter its
        // worst() returns, and keeps the pair with the highest usedPct, counting a missing
        // percentage as 0. The result is null when nothing is current.
        val hottest = readings.values.filterNot { it.outdated(now) }
            .mapNotNull { u -> u.worst(now)?.let { u to it } }
            .maxByOrNull { it.second.usedPct ?: 0.0 }
        // Percentages are truncated by toInt, so 73.9 prints as 73. The long form puts the
        // provider title first and lowercases the meter title.
        hottest?.let { (u, m) ->
            if (short) "${m.title} ${m.usedPct?.toInt()} %"
            else "${LimitCards.providerTitle(u.providerId)} · ${m.title.lowercase()} ${m.usedPct?.toInt()} %"
        }
    }
}

@Composable
fun ComputersPage(
    client: HappierClient,
    prefs: AppPrefs,
    platform: SettingsPlatform,
    onComputer: (String) -> Unit,
    /** `null` — строки «Подключить компьютер» нет. */
    onConnect: (() -> Unit)? = null,
) {
    // A new machines map recomposes the whole page, including the current-device match and the
    // grouping below.
    val machines by client.machines.collectAsState()
    // The value is discarded; reading it subscribes this page to prefs changes, so hiding or
    // renaming a machine re-reads hiddenMachines at once.
    prefs.version.collectAsState().value // слушаем изменения скрытых/переименованных, чтобы список сразу обновлялся
    // Revoked machines are excluded everywhere on this page, including the empty check and the
    // hidden count.
    val live = machines.values.filter { !it.revoked }

    // Это устройство среди живых компьютеров; пересчитывается при смене набора id.
    val currentId = remember(live.map { it.id }, platform) { currentMachineId(live, platform.localHost) }
    // One timestamp for the whole partition, so a machine cannot fall into both groups during one
    // composition.
    val now = System.currentTimeMillis()
    // The ordering comes from MachineOrder.steady, which also gets currentId; partition keeps that
    // order inside each group.
    val sorted = MachineOrder.steady(live, currentId)

    // «Недавний» = active, это устройство ИЛИ был активен последние 14 суток;
    // остальное уходит в группу «молчащих».
    val hidden = prefs.hiddenMachines
    // The literal is the same 14 days as LONG_SILENT_MS. A machine last active 13 days ago stays
    // recent and one silent for 15 days moves to the silent group; the current device and online
    // machines are always recent. The hidden set is not applied here, so a hidden machine that
    // comes back online shows up in the recent list again.
    val (recent, silent) = sorted.partition {
        it.active || it.id == currentId || now - it.activeAt < 1209600000L
    }
    // Stays null until the update channel answers; until then no row shows the update dot.
    val channel = rememberChannelNode()

    // Shown only when no live machine exists, and then always alongside any connect row.
    if (live.isEmpty()) Group { NavRow(title = "Пока нет компьютеров", temporary = true) }
    if (recent.isNotEmpty()) Group {
        ComputersPageRecentList(recent, currentId, channel, onComputer)
    }
    // Only silent machines can be hidden; the count in the heading is taken after the hidden ones
    // are removed.
    val shownSilent = silent.filter { it.id !in hidden }
    // Свёрнуто по умолчанию.
    var unfolded by rememberSaveable { mutableStateOf(false) }
    if (shownSilent.isNotEmpty()) {
        GroupHeading(
            title = "Давно не на связи · ${shownSilent.size}",
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
            trailing = if (unfolded) "Свернуть" else "Показать",
            onTrailing = { unfolded = !unfolded },
        )
        if (unfolded) {
            Group(footer = "«Скрыть» убирает компьютер из этого списка на этом устройстве; из аккаунта он не уходит.") {
                ComputersPageShownList(shownSilent, onComputer, prefs)
            }
        }
    }
    // Counts only silent machines that are hidden. Hidden ids of revoked machines or of machines
    // that are recent again are not counted, so the row disappears when no silent machine is
    // hidden.
    val hiddenHere = silent.count { it.id in hidden }
    if (hiddenHere > 0) Group {
        // Tapping clears the whole hidden set, not a single machine.
        NavRow(title = "Скрытые", value = "$hiddenHere", onClick = { prefs.hiddenMachines = emptySet() }, temporary = false)
    }
    // Appears only when the caller passes onConnect.
    if (onConnect != null) Group {
        NavRow(title = "Подключить компьютер", value = "→", onClick = onConnect, temporary = true)
    }
}

/** Версия узла для Windows, которую предлагает канал обновлений. */
@Composable
private fun rememberChannelNode(): String? {
    // Plain remember, not saveable, so the fetch runs again each time this page enters
    // composition.
    var offered by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so it fetches once per entry. Failures are swallowed by runCatching and the
    // value stays null; a manifest without a Windows node entry also leaves it null.
    LaunchedEffect(Unit) {
        runCatching { UpdateChannel.fetch() }.onSuccess { offered = it.nodeWindows?.version }
    }
    return offered
}

/** Значок по платформе компьютера. */
fun machineIcon(m: MachineInfo): ImageVector = when {
    // Windows is matched on the exact "win32" string through isWindows; macOS and Linux are
    // matched by a case-insensitive prefix, so "Darwin" still gets the laptop icon. Anything else,
    // and a null platform, get the generic computer icon.
    isWindows(m) -> Icons.Outlined.DesktopWindows
    m.platform?.startsWith("darwin", ignoreCase = true) == true -> Icons.Outlined.LaptopMac
    m.platform?.startsWith("linux", ignoreCase = true) == true -> Icons.Outlined.Dns
    else -> Icons.Outlined.Computer
}

/** Строка одного компьютера в списке. */
@Composable
private fun ComputerRow(m: MachineInfo, current: Boolean, channel: String?, onClick: () -> Unit) {
    // The update dot needs four things at once: the machine is online, it is Windows, a channel
    // version is known, and nodeNewer finds that version newer than the CLI version the machine
    // last reported.
    val newer = m.active && isWindows(m) && channel != null && NodeModules.nodeNewer(m.cliVersion, channel)
    ItemRow(
        title = m.host + if (current) " · этот компьютер" else "",
        subtitle = if (m.active) {
            // Null parts are skipped. For example, an online machine with cliVersion "1.2" on
            // "darwin" reads "в сети · 1.2 · macOS".
            listOfNotNull(
                "в сети",
                m.cliVersion,
                m.platform?.let { systemName(it) },
            ).joinToString(" · ")
        } else {
            // Offline rows show the shared status text with the silence duration instead of
            // version details.
            summary(m)
        },
        icon = machineIcon(m),
        hue = if (m.active) Hue.Blue else Hue.Grey,
        statusColor = onlineColor(m.active), showStatus = true,
        hollow = !m.active,
        onClick = onClick,
        trailing = {
            if (newer) StatusDot(onlineColor(true))
        },
    )
}

/** One computer's content page. */
@Composable
fun ComputerPage(
    client: HappierClient,
    platform: SettingsPlatform,
    machineId: String,
    onTerminal: (TerminalLaunch) -> Unit,
    onSubscriptions: () -> Unit,
    onPage: ((String) -> Unit)? = { },
) {
    // Collected here as well, so the page switches to the not-found text as soon as the machine
    // leaves the map.
    val machines by client.machines.collectAsState()
    val info = machines[machineId]
    // An unknown id, for example one that was removed while the page was open, shows only a
    // message and returns before any state is created.
    if (info == null) {
        Group { TextBlock("Компьютер не найден (возможно, не на связи).") }
        return
    }
    val m = info
    // Matches against all machines including revoked ones, unlike the list page, which matches
    // only live machines.
    val isCurrent = m.id == currentMachineId(machines.values, platform.localHost)

    // All four states are keyed on machineId, so moving to another computer resets the refresh
    // counter and closes any open sheet. They are passed whole into ComputerPageBody so its rows
    // can bump the counter or open sheets, while the sheets are drawn at the end of this function.
    val refreshState = remember(machineId) { mutableIntStateOf(0) }
    var refresh by refreshState
    val wizardState = remember(machineId) { mutableStateOf(false) } // setup wizard sheet
    var wizard by wizardState
    val doctorState = remember(machineId) { mutableStateOf(false) } // doctor sheet
    var doctor by doctorState
    val restartState = remember(machineId) { mutableStateOf(false) } // restart sheet
    var restartOpen by restartState

    // Latest published update manifest; stays null if the fetch fails.
    var channel by remember { mutableStateOf<UpdateChannel.Manifest?>(null) }
    // Refetches whenever the refresh counter changes, so "Проверить снова" reloads the manifest
    // too. A failed fetch keeps the previous manifest.
    LaunchedEffect(refresh) { runCatching { UpdateChannel.fetch() }.onSuccess { channel = it } }

    // Receives the refresh counter and the online flag, so a recheck or a change in connection
    // gives fresh module data.
    val modules = rememberMachineModules(client, m.id, refresh, m.active)
    // Null unless the probe reported Ok. That hides the channel-error notice and falls back to
    // cliVersion for the node version.
    val ok = modules.status as? NodeModules.Status.Ok

    // Common page body; each branch below supplies its own part.
    val body: @Composable (@Composable () -> Unit) -> Unit = { content ->
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content()
        }
    }

    // This computer, with its own node settings.
    if (isCurrent && platform.thisComputerHere) {
        // A null onPage becomes a no-op wherever it is handed on.
        platform.ThisComputerNodeSettings(machineId = m.id, onOpen = onPage ?: {})
        body {
            ComputerPageBody(m, ok, client, onTerminal, onSubscriptions, modules, refreshState, platform,
                wizardState, doctorState, restartState, onPage ?: {})
        }
    } else {
        // Another computer.
        ObjectHeader(machineIcon(m), if (m.active) Hue.Blue else Hue.Grey,
            title = m.host + if (isCurrent) " · этот компьютер" else "", online = m.active, status = summary(m))

        // The restart action label is given only for Windows machines; the flag it sets opens
        // RestartNodeSheet below.
        if (!m.active) {
            // Offline: offer a restart where possible.
            Notice(
                body = "Агенты, голос и окно команд появятся, когда он будет на связи.",
                actionLabel = if (isWindows(m)) "Перезапустить ZenmeRex" else null,
                title = "Компьютер не в сети",
                icon = Icons.Outlined.CloudOff,
                tone = NoticeTone.Warning,
                onAction = { restartOpen = true },
            )
        }
        // Node version: from the modules probe, else the last known CLI version.
        val nodeVersion = ok?.nodeVersion ?: m.cliVersion
        // An update is offered only when the manifest's Windows node version is newer than
        // nodeVersion; otherwise offered is null. Release notes are passed either way.
        if (m.active) {
            RemoteNodeUpdate(
                client = client,
                m = m,
                nodeVersion = nodeVersion,
                offered = channel?.nodeWindows?.version?.takeIf { NodeModules.nodeNewer(nodeVersion, it) },
                fallbackNotes = channel?.nodeWindows?.notes,
            )
        } else {
            // Offline machines get a read-only version row labelled as the last known value.
            NodeVersionRow(nodeVersion, "последнее, что известно")
        }

        body {
            ComputerPageBody(m, ok, client, onTerminal, onSubscriptions, modules, refreshState, platform,
                wizardState, doctorState, restartState, onPage ?: {})
        }
    }

    // Each sheet closes itself by clearing its own flag through the dismiss callback.
    if (restartOpen) {
        RestartNodeSheet(client, m) { restartOpen = false }
    }
    if (wizard) {
        SetupWizardSheet(client, m) { wizard = false }
    }
    if (doctor) {
        MachineDoctorSheet(client, m) { doctor = false }
    }
}

/** One row of the window scale: an optional colour dot, then a quiet label. */
@Composable
private fun scaleLine(quiet: Color, text: String, dot: Color?) {
    // Same layout as the local legend line in WindowScale, but full width, with an 8dp gap and the
    // shared quiet style.
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot != null) {
            ColorDot(dot, 8)
            Spacer(Modifier.width(8.dp))
        }
        AppText(text, color = quiet, style = quietStyle())
    }
}

/**
 * Every provider reading the client has received, newest first, one card each,
 * with the probe's error text where the reading came with an error.
 */
@Composable
fun ReadingsPage(client: HappierClient) {
    // Readings are keyed entries from the client; each card is looked up against the matching
    // error entry below.
    val readings by client.usage.collectAsState()
    val errors by client.usageErrors.collectAsState()
    Hint("Здесь всё, что пришло о лимитах, как есть — и то, чью подписку не понять. Для проверки; обычные цифры — в «Подписках и лимитах».")
    // Only the hint is drawn for an empty map; the loop below then draws nothing.
    if (readings.isEmpty()) {
        Group { Hint("Пока ничего не пришло") }
    }
    // Newest fetchedAt first. A reading with no matching error entry gets a null error text.
    readings.values.sortedByDescending { it.fetchedAt }.forEach {
        // Errors are keyed by "providerId:machineId".
        ProviderUsageCard(
            it,
            errors["${it.providerId}:${it.machineId}"]?.let(UsageProbe::errorText),
        )
    }
}

private fun startLimitsRefresh(client: HappierClient, scope: CoroutineScope) =
    LimitsRefresh.start(client, scope)

/** Computer icon followed by one chip per machine; tapping a chip reports that machine's id. */
@Composable
private fun FlowRowScope.limitCardComputers(quiet: Color, where: List<MachineInfo>, onComputer: (String) -> Unit) {
        // Centred vertically so the icon lines up with the chips in the first row of the flow.
        Icon(
            Icons.Outlined.Computer,
            "Вход на компьютерах",
            Modifier.align(Alignment.CenterVertically).size(20.dp),
            quiet,
        )
        where.forEach { m ->
            val click = remember(onComputer, m) { { onComputer(m.id) } }
            // Chips are never selected. The host is shown in full colour only while the machine is
            // online, and the leading dot shows the same state.
            AppChip(false, click, {
                AppText(m.host, color = if (m.active) MaterialTheme.colorScheme.onSurface else quiet)
            }, leadingIcon = { OnlineDot(m.active) })
        }
}

// Карточка лимитов одного аккаунта: шапка, окна лимитов и машины, на которых он работает.
@Composable
private fun LimitCard(
  old: Boolean,
  card: LimitCards.Card,
  agent: AgentKind?,
  usage: ProviderUsage,
  quiet: Color,
  state: ConnectedAccounts.State,
  now: Long,
  machines: Map<String, MachineInfo>,
  onComputer: (String) -> Unit,
) {
  // Three sections follow: a header, the window list dimmed when stale, and footers for staleness
  // and for where the limit applies.
  Column(modifier = Modifier.padding(16.dp)) {
    Row(verticalAlignment = Alignment.Top) {
      AgentTile(agent, size = 40.dp)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        // Only the first character is uppercased; the rest of the plan name is kept as is.
        val plan = card.plan?.replaceFirstChar { it.uppercase() }
        // Computer logins take their name from LimitCards.name; other kinds join title and plan,
        // skipping whichever is null.
        AppText(
          if (card.kind == LimitCards.Kind.ComputerLogin) LimitCards.name(card)
             else listOfNotNull(card.title, plan).joinToString(" · "),
          style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
          fontWeight = FontWeight.SemiBold,
        )
        // The when is used as a value with no else branch, so it must cover every Kind; adding a
        // kind means adding a label here.
        val kind = when (card.kind) {
          LimitCards.Kind.ComputerLogin -> "вход на компьютере"
          LimitCards.Kind.Account -> "аккаунт в приложении"
          LimitCards.Kind.Key -> "ключ API"
        }
        val account = card.account
        // Watch-only takes priority over being first in the queue. "Первый в очереди" needs both
        // the default account and automatic switching for this agent; cards without an account get
        // no note.
        val note = when {
          account == null -> null
          account.watchOnly -> "только наблюдать"
          state.isDefault(account) && state.autoSwitch(card.agentId) -> "первый в очереди"
          else -> null
        }
        AppText(listOfNotNull(kind, note).joinToString(" · "), color = quiet, style = quietStyle())
      }
      // Сколько времени назад сняты цифры.
      val ago = relativeTime(usage.fetchedAt).let { if (it == "сейчас" || it.isEmpty()) it else "$it назад" }
      AppText(
        ago,
        modifier = Modifier.padding(start = 8.dp, top = 2.dp),
        color = quiet,
        style = quietStyle(),
      )
    }

    // Цифры давно не обновлявшейся карточки приглушаем целиком.
    Column(modifier = if (old) {
      Modifier.alpha(0.5f)
    } else {
      Modifier
    }) {
    // Shown when the provider sent no meters; the window loop below still runs over whatever
    // LimitCards.windows returns.
    if (usage.meters.isEmpty()) {
      AppText(
        "Провайдер не сообщил лимиты",
        modifier = Modifier.padding(top = 12.dp),
        color = quiet,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
    // Windows are built against the same now as the staleness check.
    for (w in LimitCards.windows(usage, now)) {
      // Окна, привязанные к линии, здесь не показываем.
      if (w.laneOf != null) continue
      val pct = w.usedPct
      Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        AppText(
          w.title,
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.bodyLarge,
        )
        // У сброшенного счётчика процента нет — об этом пишем словами ниже.
        if (!w.reset && pct != null) {
          AppText(
            "${pct.toInt()} %",
            color = if (pct >= 90) LocalExtraColors.current.danger else Color.Unspecified,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
          )
          // Skipped when there is no reset time or it has already passed.
          limitResetText(w.resetAt, now)?.let {
            AppText(" · $it", color = quiet, style = quietStyle())
          }
        }
      }
      // A reset window shows the message instead of a scale; a window with a null percentage gets
      // neither.
      if (w.reset) {
        AppText(
          "сброшен — новые цифры после следующего ответа",
          color = quiet,
          style = quietStyle(),
        )
      } else if (pct != null) {
        WindowScale(w, pct, agentColor(agent))
      }
    }
    }

    // Пометка о давно не обновлявшихся цифрах и её причина.
    if (old) {
      // Ids the machines map does not know are dropped, and only machines that are currently
      // offline are kept.
      val offline = card.machines.mapNotNull(machines::get).filter { !it.active }
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
        Icon(
          Icons.Outlined.Schedule,
          null,
          Modifier.padding(top = 1.dp).size(18.dp),
          tint = LocalExtraColors.current.warning,
        )
        Spacer(Modifier.width(8.dp))
        // Аккаунт по подписке, лимиты которого не читаются.
        val unreadable = card.account?.takeIf { it.service.subscription && !it.limitsReadable }
        // The reason is picked in order: an unreadable subscription account; else the first
        // offline machine with its status; else the reading's own error text; else a generic
        // warning that the numbers may be wrong.
        AppText(
          "Давно не обновлялось" + if (unreadable != null) {
            " — ${UsageProbe.errorText("no_scope")}: это старые цифры, не текущий лимит. Откройте аккаунт и войдите заново"
          } else offline.firstOrNull()?.let { ": «${it.host}» ${summary(it)}" }
            ?: usage.error?.let { " — ${UsageProbe.errorText(it)}" } ?: " — цифры могут быть неточными",
          color = LocalExtraColors.current.warning,
          style = quietStyle(),
        )
      }
    }

    // Машины, на которых работает этот лимит.
    val where = card.machines.mapNotNull(machines::get)
    // Computer logins list each machine as a chip that opens it; other kinds get a single generic
    // line; with no known machines, nothing is shown.
    if (card.kind == LimitCards.Kind.ComputerLogin && where.isNotEmpty()) {
      FlowRow(
        Modifier.padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        limitCardComputers(quiet, where, onComputer)
      }
    } else if (where.isNotEmpty()) {
      Row(
        Modifier.padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Outlined.Devices, null, Modifier.size(18.dp), tint = quiet)
        Spacer(Modifier.width(8.dp))
        AppText(
          "Работает на любом компьютере",
          color = quiet,
          style = quietStyle(),
        )
      }
    }
  }
}

// Recently used machines; the one matching currentId is marked as current.
@Composable
private fun ColumnScope.ComputersPageRecentList(recent: List<MachineInfo>, currentId: String?,
                                             channel: String?, onComputer: (String) -> Unit) {
    // Each row opens its own machine id; channel is passed on for the update dot.
    recent.forEach { m ->
        ComputerRow(m, current = m.id == currentId, channel) { onComputer(m.id) }
    }
}

// Offline machines still shown, each with a button that adds it to the hidden set.
@Composable
private fun ColumnScope.ComputersPageShownList(shownSilent: List<MachineInfo>, onComputer: (String) -> Unit, prefs: AppPrefs) {
    // The hide button adds this id to the stored hidden set; the prefs subscription in
    // ComputersPage then recomposes and drops the row.
    shownSilent.forEach { m ->
        ItemRow(m.host, m.summary(), machineIcon(m), accent = Hue.Grey,
            statusColor = onlineColor(false), showStatus = true,
            trailing = { RowActionButton("Скрыть") { prefs.hiddenMachines = prefs.hiddenMachines + m.id } },
            onClick = { onComputer(m.id) })
    }
}

// Clears the hidden set so every machine is listed again.
@Composable
private fun ColumnScope.ComputersPageHiddenToggle(hiddenHere: Int, prefs: AppPrefs) {
    // Clears the entire hidden set, like the "Скрытые" row in ComputersPage.
    ActionRow(
        title = "Показать скрытые ($hiddenHere)",
        icon = Icons.Outlined.Visibility
    ) { prefs.hiddenMachines = emptySet() }
}

@Composable
private fun ColumnScope.ComputersPageConnectRow(onConnect: () -> Unit) {
    ActionRow(title = "Подключить компьютер", icon = Icons.Outlined.QrCodeScanner, onClick = onConnect)
}

// Update badge (when a newer version is available) followed by a chevron.
@Composable
private fun ComputerRowTrailing(newer: Boolean) {
    // The pill is drawn only when an update is available; the chevron after it is always drawn.
    if (newer) AppText(
        "обновить",
        Modifier
            .padding(start = 8.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        maxLines = 1,
    )
    Icon(
        Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
        Modifier
            .padding(start = 2.dp)
            .size(20.dp), tint = MaterialTheme.colorScheme.outline,
    )
}

// Body of the computer page: update notice, agents, voice modules,
// security rows and the action section.
@Composable
fun ComputerPageBody(
    machine: MachineInfo,
    ok: NodeModules.Status.Ok?,
    client: HappierClient,
    onTerminal: (TerminalLaunch) -> Unit,
    onSubscriptions: () -> Unit,
    modules: MachineModules,
    refresh: MutableIntState,
    platform: SettingsPlatform,
    wizard: MutableState<Boolean>,
    doctor: MutableState<Boolean>,
    restartOpen: MutableState<Boolean>,
    onPage: (String) -> Unit,
) {
    // Kept as a lambda and called once, after the online-only sections, so security rows appear
    // for offline machines too.
    val security: @Composable () -> Unit = {
        platform.ThisComputerSecurityRows(onPage)
    }

    // Shown only when the modules probe reported Ok and that status carries a channel error.
    ok?.channelError?.let {
        Notice("Компьютер «${machine.host}» не смог получить обновления: $it", true)
    }

    // Agents, voice modules and the module note all need a live connection, so an offline machine
    // skips them.
    if (machine.active) {
        MachineAgents(
            client,
            machine,
            onTerminal,
            refresh = refresh.intValue,
            onSubscriptions = onSubscriptions,
        )

        // Per-machine modules of the voice section.
        Group("Голос и распознавание") {
            // onPage lets module rows open their own pages.
            MachineModuleRows(modules, machine.host, machine.platform, onOpen = onPage)
        }

        modules.note?.let {
            Notice(it)
        }
    }

    security()

    Group {
        // The terminal, setup wizard and doctor rows need the machine online; the recheck row
        // below is always present.
        if (machine.active) {
            // Shell session opened on this machine.
            NavRow(
                title       = "Окно команд",
                subtitle    = null,
                icon        = Icons.Outlined.Terminal,
                iconHue     = Hue.Grey,
                onClick     = { onTerminal(TerminalLaunch.shell(machine.id)) }
            )

            NavRow(
                title       = "Подготовить компьютер",
                subtitle    = "Codex, Claude Code и распознавание речи — по шагам",
                icon        = Icons.Outlined.Checklist,
                iconHue     = Hue.Blue,
                onClick     = { wizard.value = true }
            )

            NavRow(
                title       = "Проверить и починить",
                subtitle    = "Место, права, прокси, сертификаты, драйверы — что мешает ZenmeRex",
                icon        = Icons.Outlined.MedicalServices,
                iconHue     = Hue.Green,
                onClick     = { doctor.value = true }
            )
        }

        // Incrementing the shared counter makes ComputerPage fetch the manifest again and pass the
        // new value to the modules probe and to MachineAgents.
        ActionRow(
            title   = "Проверить снова",
            icon    = Icons.Outlined.Refresh,
            onClick = { refresh.intValue = refresh.intValue + 1 }
        )

        // Restart is offered only for an active Windows machine.
        if (isWindows(machine) && machine.active) {
            // For an offline Windows machine the restart is reached through the notice on
            // ComputerPage instead.
            ActionRow(
                title   = "Перезапустить ZenmeRex",
                icon    = Icons.Outlined.RestartAlt,
                danger  = true,
                onClick = { restartOpen.value = true }
            )
        }
    }
}

/** Whether the computer runs Windows, by the platform its node reports. */
fun isWindows(m: MachineInfo): Boolean = m.platform == "win32"

/** Whether the computer runs Windows, by the platform its node reports. */
@get:JvmName("isWindowsOs")
val MachineInfo.isWindows: Boolean get() = isWindows(this)

/** The operating system a node reports as its platform, by its usual name. */
fun systemName(platform: String): String = when (platform.lowercase()) {
    "win32" -> "Windows"
    "darwin" -> "macOS"
    "linux" -> "Linux"
    else -> platform
}

/** A computer's status line: «в сети», or how long it has been silent. */
fun summary(m: MachineInfo): String =
    if (m.active) "в сети"
    else relativeTime(m.activeAt).let { if (it.isEmpty()) "не в сети" else "не в сети · $it" }

/** Same as [summary]. */
@JvmName("summaryOf")
fun MachineInfo.summary(): String = summary(this)

/**
 * Asks before restarting ZenmeRex on [m], then shows how the command went: the node's progress
 * messages while it runs, and whether it was carried out.
 */
@Composable
fun RestartNodeSheet(client: HappierClient, m: MachineInfo, onDismiss: () -> Unit) {
    // Composition scope; the restart job is cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // These three states are keyed on the machine id and are handed to restartNodeJob, which
    // reports progress and outcome through them.
    val status = remember(m.id) { mutableStateOf<String?>(null) }
    val result = remember(m.id) { mutableStateOf<Boolean?>(null) }
    val busy = remember(m.id) { mutableStateOf(false) }
    // Dismissing by gesture or by tapping outside is ignored while the job runs, so the sheet
    // stays until it finishes.
    com.zenmerex.app.ui.AdaptiveSheet(onDismissRequest = { if (!busy.value) onDismiss() }) {
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Перезапустить ZenmeRex на «${m.host}»?", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
            Hint("Агенты на этом компьютере прервут работу и запустятся снова; чаты сохранятся.")
            // Progress text from the job, shown above the outcome; on failure the same text also
            // serves as the error notice.
            status.value?.let { Hint(it) }
            // true means the command went through, false means it failed, and null means it has
            // not been tried yet or a retry is running.
            when (result.value) {
                true -> Notice("Команда передана — компьютер скоро снова будет на связи")
                false -> Notice(status.value ?: "Не удалось перезапустить", true)
                null -> {}
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                // The label switches from cancel to close once there is any result; the button is
                // disabled while busy.
                PillButton(if (result.value == null) "Отмена" else "Закрыть", onDismiss, kind = ButtonKind.Secondary, enabled = !busy.value)
                // Hidden after success; after a failure it stays, so the user can try again.
                if (result.value != true) PillButton(
                    "Перезапустить",
                    {
                        // Clears any previous outcome and progress text before launching, so a
                        // retry starts from a clean state.
                        busy.value = true; result.value = null; status.value = null
                        scope.launch { restartNodeJob(client, m, status, result, busy) }
                    },
                    enabled = !busy.value,
                )
            }
        }
    }
}
