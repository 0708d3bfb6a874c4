/*
 * Builds the Compose sections of an assistant's settings: the context-refresh journal, the
 * sleep-time picker and night log, the browser-tool switch, and the cage status with its sign-in
 * sheet. The remember functions read the client's state flows, such as account settings, machines,
 * sessions and accounts, and return a state holder. They return null when a section has nothing to
 * show, and the group composables then draw nothing. Each write shows the chosen value as pending
 * at once, then saves it in a coroutine. A non-null result from the save is shown as an error, and
 * the pending value is cleared. The cage status is fetched in an effect that restarts when session
 * fields change or when a counter is bumped by a recheck.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.TravelExplore
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.AssistantBrowser
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.save
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.JournalEntry
import com.zenmerex.app.ui.JournalRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.settings.signInSupported
import com.zenmerex.app.ui.term.AgentSignInPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.LocalTime

// MARK: - Refresh

/** Journal of the session's context refreshes, shown only when there are any. */
@Composable
internal fun AssistantRefreshJournal(session: SessionInfo) {
    // The log is read from the session passed in, so the journal reflects whatever snapshot the
    // caller holds.
    val entries = ContextRefresh.log(session)
    // With no refreshes the whole group is skipped rather than drawn empty.
    if (entries.isEmpty()) return
    Group {
        JournalRow(
            entries.map { JournalEntry(ContextRefresh.title(it), ContextRefresh.details(it)) },
            label = "Обновления разговора",
        )
    }
}

// MARK: - Sleep

@Composable
internal fun AssistantSleepGroups(client: HappierClient, a: Assistants.Assistant, online: Boolean) {
    val sessions by client.sessions.collectAsState()
    // The live session from the client's map is preferred, so the night log updates as the session
    // changes; the assistant's own snapshot is used only when the map has no entry.
    val session = sessions[a.session.id] ?: a.session
    val nights = NightLog.log(session)
    // asForAll is true here, so each choice is marked as the value shared by all assistants.
    Group { AssistantSleepTimeRow(client, title = "Когда спит", asForAll = true) }
    AssistantSleepNowGroup(client, a, online)
    Group {
        JournalRow(nights.map { JournalEntry(NightLog.title(it), NightLog.details(it)) }, label = "Как прошли ночи")
    }
}

/**
 * Picker for the time of day sleep starts. With [asForAll] each choice is
 * marked as the value shared by all assistants.
 */
@Composable
internal fun AssistantSleepTimeRow(client: HappierClient, title: String, asForAll: Boolean = false) {
    val settings by client.accountSettings.collectAsState()
    var pending by remember { mutableStateOf<LocalTime?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A pick in flight shows until it is saved.
    val start = pending ?: AssistantSleepTime.start(settings)
    val choices = AssistantSleepTime.CHOICES.map { t ->
        val at = "с ${AssistantSleepTime.hhmm(t)}"
        // The choice is labelled by its hour. For example, 22:00 gives "вечером", 00:00 gives "в
        // полночь", 03:00 gives "ночью", and any hour from 6 to 17 falls to "утром".
        val part = when (t.hour) {
            in 18..23 -> "вечером"
            0 -> "в полночь"
            in 1..5 -> "ночью"
            else -> "утром"
        }
        // Only the summary text after its first ", " is kept, with its first letter capitalised;
        // if there is no ", ", substringAfter returns the whole summary.
        val sleep = AssistantSleepTime.summary(t).substringAfter(", ").replaceFirstChar { c -> c.uppercase() }
        Option(
            value = t,
            title = "$at · $part",
            detail = sleep,
            mark = if (asForAll) "как у всех · $at" else at,
        )
    }
    PickerRow(
        title, choices, start,
        icon = Icons.Outlined.Bedtime, accent = Hue.Blue,
        onPick = { picked ->
            if (picked != start) {
                // Picking the value already shown does nothing, because of the check above. A new
                // pick clears the last error before the save starts.
                pending = picked; failed = null
                scope.launch {
                    failed = AssistantSleepTime.save(client, picked)
                    // pending is cleared only after the save returns, so the picker keeps showing
                    // the pick while it saves; after that it reads the stored setting again.
                    pending = null
                }
            }
        },
    )
    failed?.let { AppText("Не сохранилось: $it", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

// MARK: - Browser

@Composable
internal fun AssistantBrowserGroup(client: HappierClient, session: SessionInfo) {
    // A null state means the session does not qualify, so neither the switch nor an error line is
    // drawn.
    val b = rememberAssistantBrowser(client, session) ?: return
    Group { AssistantBrowserRow(b) }
    b.failed?.let { AppText("Не сохранилось: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/** Browser switch state for Claude sessions that have an avatar key; null otherwise. */
@Composable
internal fun rememberAssistantBrowser(client: HappierClient, session: SessionInfo): AssistantBrowserState? {
    // Only Claude sessions get the browser switch.
    if (session.agent != AgentKind.claude) return null
    val key = Assistants.avatarKey(session) ?: return null
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    // Keyed on the avatar key, so a different assistant starts with no pending value and no error.
    var pending by remember(key) { mutableStateOf<Boolean?>(null) }
    var failed by remember(key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The host of the live machine entry wins over the one stored on the session. A missing or
    // blank host falls back to the generic wording.
    val host = machines[session.machineId]?.host ?: session.host
    val where = host?.takeIf { it.isNotBlank() }?.let { "на компьютере «$it»" } ?: "на компьютере ассистента"
    // The switch shows the pending value when there is one, otherwise the stored one. The second
    // argument is true while a save runs, and the row uses it to disable the switch.
    return AssistantBrowserState(
        pending ?: AssistantBrowser.isOn(settings, key),
        pending != null,
        where,
        failed,
    ) { next ->
        pending = next; failed = null
        scope.launch {
            // The result of save becomes the error text; null means it saved.
            failed = AssistantBrowser.save(client, key, next)
            pending = null
        }
    }
}

// MARK: - Sandbox

@Composable
internal fun AssistantSandboxGroup(client: HappierClient, session: SessionInfo, online: Boolean) {
    val s = rememberAssistantSandbox(client, session, online) ?: return
    Group { AssistantSandboxRow(s) }
    AssistantSandboxExtras(client, session, s)
}

/**
 * Cage status of the session's machine, or null while it is unknown or the
 * session has no avatar key or machine.
 */
@Composable
internal fun rememberAssistantSandbox(client: HappierClient, session: SessionInfo, online: Boolean): AssistantSandboxState? {
    // An avatar key counts only when the session also has a non-blank machine id.
    val key = Assistants.avatarKey(session)?.takeIf { !session.machineId.isNullOrBlank() } ?: return null
    // Unwraps the id again so it can be used as a non-null String below.
    val machineId = session.machineId ?: return null
    var status by remember(key) { mutableStateOf<AssistantSandbox.Status?>(null) }
    // The running memory engine and the account are read only so they can serve as effect keys
    // below; a change in either fetches the status again.
    val memoryEngine = AssistantMemoryEngine.runningOf(session)
    val account = AssistantEngine.accountOf(session)
    // Bumped to ask for the status again.
    var cageRound by remember(machineId) { mutableStateOf(0) }
    // True while the machine is being asked for the status.
    var checking by remember(key) { mutableStateOf(false) }
    // Any key change cancels the running fetch and starts a new one. Bumping cageRound through
    // recheck is how callers force a new fetch without other changes.
    LaunchedEffect(key, online, memoryEngine, session.agent, account, session.active, session.latestTurnStatus, cageRound) {
        // While offline nothing is fetched, and the last known status stays in place.
        if (!online) return@LaunchedEffect
        checking = true
        // finally clears checking even when the fetch throws or is cancelled by a restart.
        try { status = AssistantSandbox.status(client, machineId, session.id) } finally { checking = false }
    }
    val signIn = remember(key) { mutableStateOf(false) }
    // Until the first status arrives the function returns null, so the whole cage section stays
    // hidden.
    if (status == null) return null
    // The recheck lambda only increments cageRound, which restarts the effect above.
    return AssistantSandboxState(machineId, status, online, checking, { cageRound++ }, signIn)
}

/** Switch for the Claude in Chrome browser tool. */
@Composable
internal fun AssistantBrowserRow(b: AssistantBrowserState) = SwitchRow(
    icon = Icons.Outlined.TravelExplore,
    title = "Браузер (Claude in Chrome)",
    subtitle = "В личке · нужен Chrome с расширением «Claude» ${b.where}",
    checked = b.on,
    onChange = { b.set(it) },
    accent = Hue.Green,
    enabled = !b.pending,
)

/** Cage status row; tapping it checks the status again. */
@Composable
internal fun AssistantSandboxRow(s: AssistantSandboxState) = NavRow(
    icon = Icons.Outlined.Shield, title = "Клетка", accent = Hue.Leaf,
    subtitle = AssistantSandbox.caption(s.status),
    state = when (s.status?.state) { "ready" -> "работает"; "quarantined", "unavailable" -> "не работает"; else -> null },
    onClick = { s.recheck() },
)

/** Status lines, cage settings, cage sign-in and cage windows under the cage row. */
@Composable
internal fun AssistantSandboxExtras(client: HappierClient, session: SessionInfo, s: AssistantSandboxState) {
    // A session without an agent is treated as Claude.
    val agentId = session.agent?.id ?: AgentKind.claude.id
    val accounts by client.accounts.state.collectAsState()
    val login = accounts.sandboxLogin(agentId, s.machineId)
    // Sign-in applies only to agents for which AccountService knows a subscription.
    val signsIn = AccountService.subscriptionOf(agentId) != null
    // The login state counts only once the account list has loaded.
    val loginState = if (signsIn && accounts.loaded) login?.let { AssistantSandbox.LoginState.of(it) } else null

    // statusLine may return null, and then no hint is shown.
    AssistantSandbox.statusLine(s.status, s.online, loginState)?.let { line -> Hint(line) }

    // Any change made in the machine's cage group triggers a fresh status fetch.
    MachineCageGroup(client, s.machineId, onChanged = { s.recheck() })

    // The sign-in row appears when the cage is on, or when a cage login already exists even with
    // the cage off.
    if (signsIn && (s.on || login != null)) {
        Group(footer = "Вход клетки: его делает сама программа нейросети на компьютере ассистента — тот же аккаунт, те же лимиты. Один вход на компьютер — для всех его ассистентов; ключ входа хранится вне клетки. Выбирать аккаунт в «Модели» не нужно.") {
            // Unlike loginState above, the row's state line is built from the login whether or not
            // the account list has loaded. The button needs the machine to be online.
            ActionRow(
                title = if (login != null) "Войти заново" else "Войти",
                enabled = s.online, state = AssistantSandbox.loginLine(agentId, AssistantSandbox.LoginState.of(login)),
                onClick = { s.signInOpen = true },
            )
        }
    }
    // The open flag lives in the sandbox state, and dismissing the sheet resets it.
    if (s.signInOpen) SandboxSignInSheet(client, session, s.machineId, agentId) { s.signInOpen = false }

    AssistantSandbox.warningsLine(s.status)?.let { line -> Hint(line) }

    // Both window groups need the cage to be on and the assistant's own chat to be caged. The
    // second one passes a place built from the assistant's name.
    if (s.on && s.status?.ownChatCaged == true) {
        AssistantWindowsGroups(client, session)
    }
    if (s.on && s.status?.ownChatCaged == true) {
        AssistantWindowsGroups(client, session, place = gameWindowsWords(Assistants.nameOf(null, session)))
    }
}

/** Sheet that signs the cage on [machineId] in to the [agentId] account. */
@Composable
internal fun SandboxSignInSheet(
    client: HappierClient, session: SessionInfo, machineId: String, agentId: String,
    onSignedIn: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    // The tool title falls back to the raw agent id when no tool matches.
    val title = AgentTools.all.firstOrNull { it.id == agentId }?.title ?: agentId
    val machines by client.machines.collectAsState()
    // Unknown until the machine answers whether it can sign the cage in.
    var supported by remember(machineId) { mutableStateOf<Boolean?>(null) }
    var note by remember(machineId) { mutableStateOf<String?>(null) }
    // The support check runs once for each machine id, and supported stays null until it answers.
    LaunchedEffect(machineId) { supported = signInSupported(client, machineId) }
    AdaptiveSheet(onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Вход клетки · ${AgentKindTitle(agentId)}", style = MaterialTheme.typography.titleLarge)
            Hint("Клетка работает на входе, который хранится вне неё: $title войдёт на компьютере ассистента сам. Это тот же аккаунт и те же лимиты; один вход на компьютер — для всех его ассистентов.")
            // null shows a waiting hint, false asks for an update, and only true shows the sign-in
            // page.
            when (supported) {
                null -> Hint("Проверяю компьютер…")
                false -> Notice("На компьютере старая версия ZenmeRex — обновите её, чтобы клетка могла войти.")
                true -> {
                    // The profile id depends only on the machine, which is how one login serves
                    // every assistant on that machine.
                    AgentSignInPage(
                        client, machineId, agentId, title, Modifier.fillMaxWidth().heightIn(max = 560.dp), onDismiss,
                        profileId = ConnectedAccounts.sandboxLoginProfileId(machineId),
                        doneTitle = "Клетка вошла в $title",
                        doneNote = note ?: "Ассистенты на этом компьютере работают на этом входе.",
                        onDone = {
                            onSignedIn()
                            // Not tied to the sheet, so it keeps running after the sheet closes.
                            CoroutineScope(Dispatchers.Default).launch {
                                // The follow-up's result replaces the default done note; the
                                // machine entry passed may be null if the machine is not in the
                                // map.
                                note = AssistantSandbox.afterSignIn(client, machines[machineId], agentId, session)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Used for the sheet header; an id that AgentKind does not know is shown as it is.
 */
private fun AgentKindTitle(agentId: String): String = AgentKind.of(agentId)?.title ?: agentId
