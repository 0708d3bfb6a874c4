/*
 * Builds the assistant rights screen in Compose. AssistantRightsPage reads account settings,
 * sessions, machines, the current user and names from HappierClient state flows. From these it
 * builds the list of places: personal chat, games and each team group. RightsPageBody then draws
 * one body per RightsNavigation destination. Sandbox health from the cage state becomes a list of
 * RightsIssue rows; tapping one sets the shared opened state, and the page turns that into
 * RightsIssueSheet with a fix action. The path sheet calls checkRightsFolder, which lists the
 * folder on the assistant's machine and matches it against each place's window folders. Saves run
 * in coroutines that set a saving flag and keep the failure text for a notice.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.SettingsPageColumn
import com.zenmerex.app.ui.tileFill
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.chat.permissionStatusNote
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.launch
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalClipboardManager
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.CircleButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.TouchApp
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowDivider
import androidx.compose.runtime.State
import com.zenmerex.app.core.assistants.AssistantSandbox
import kotlinx.serialization.json.JsonObject
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.model.canonicalPermissionMode
import com.zenmerex.app.ui.chat.permissionOptions
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.TextBlock
import com.zenmerex.app.ui.TextButton
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ClipboardManager
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.chat.peerTrustSummary
import com.zenmerex.app.ui.IconTile
import androidx.compose.ui.text.AnnotatedString
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.chat.ChatPeerTrustSheet

/** Экран прав ассистента: клетка, места (личный чат, игры, группы) и открытые листы. */
@Composable
fun AssistantRightsPage(
    client: HappierClient,
    assistant: Assistants.Assistant,
    online: Boolean,
    /** Куда ведут клики на этом экране. */
    navigation: RightsNavigation,
    onBack: () -> Unit,
    /** Перейти к выбору модели. */
    onModel: () -> Unit,
    onClose: (() -> Unit)? = null,
) {
    val session = assistant.session
    // Each collectAsState subscribes to a client flow, so any change to settings, sessions,
    // machines, the user or names recomposes the page and rebuilds the place list.
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    val me by client.me.collectAsState()
    val names by client.names.collectAsState()
    // The key may be null; then the answer mode falls back to Off and the questions body cannot
    // save an answer mode.
    val assistantKey = Assistants.avatarKey(session)
    // группы, в которых состоит ассистент
    val roomGroups = remember(settings, sessions, assistant, me, names) {
        // Each team group chat becomes a violet place; its id comes from
        // AssistantWindows.groupPlace, and its title and name come from People.chatName as seen by
        // the current user.
        teamGroupsOf(settings, sessions.values, assistant).map { chat ->
            val group = People.chatName(chat, me?.id, names)
            RightsPlace(
                id = AssistantWindows.groupPlace(chat.id),
                title = "Группа «$group»",
                icon = Icons.Outlined.Groups,
                hue = Hue.Violet,
                windows = groupWindowsWords(chat.id, assistant.name),
                name = group,
            )
        }
    }
    // Order matters: the personal chat (id null) comes first, then "game", then the groups.
    // RightsPlaces shows only the first two until expanded, so the collapsed list shows the
    // personal chat and games. The list is rebuilt on every recomposition; only the group part is
    // remembered.
    val places = listOf(
        RightsPlace(null, "Личный чат", Icons.AutoMirrored.Outlined.Chat, Hue.Blue),
        RightsPlace(
            "game", "Игры", Icons.Outlined.SportsEsports, Hue.Orange,
            windows = gameWindowsWords(assistant.name),
        ),
    ) + roomGroups
    val destination = navigation.destination
    // The place is looked up by id among the current places, so Place(null) finds the personal
    // chat. If the group is no longer in the list, open is null and the body shows the "no longer
    // available" notice.
    val open = (destination as? RightsDestination.Place)?.let { v -> places.firstOrNull { place -> place.id == v.id } }
    // The bar title follows the destination; a Place whose id no longer matches falls back to the
    // generic "Место".
    val subpage = when (destination) {
        is RightsDestination.Home -> AssistantPage.Rights.title
        is RightsDestination.Cage -> "Клетка"
        is RightsDestination.Attention -> "Требует внимания"
        is RightsDestination.Questions -> "Когда спрашивает"
        is RightsDestination.Place -> open?.title ?: "Место"
    }

    // прокрутка на каждом экране своя
    val scrollState = key(destination) { rememberScrollState() }

    // Only agents listed in AssistantEngine.PROVIDERS get a sandbox state. For any other agent
    // cage and health are null, and the cage-dependent rows treat the status as unknown.
    val provider = session.agent in AssistantEngine.PROVIDERS
    val cage = if (provider) rememberAssistantSandbox(client, session, online) else null
    val health = cage?.status
    // The issue list is recomputed only when the reported health object changes, not on every
    // recomposition of the page.
    val requests = remember(health) { RightsIssue.from(health) }
    // A place supplies its own hue, Questions uses pink, and every other destination has none; a
    // null hue leaves the bar untinted and suppresses the scroll strip below.
    val hue = open?.hue ?: if (destination == RightsDestination.Questions) Hue.Pink else null
    // с главной страницы экран, у которого есть onClose, закрывают крестиком, а не стрелкой назад
    PageBar(
        subpage,
        if (onClose != null && destination == RightsDestination.Home) null else onBack,
        hue?.let { Modifier.background(tileFill(it.color())) } ?: Modifier,
        true,
    ) {
        // The close button is added to the bar actions on every destination when onClose is given;
        // only on Home is the back arrow also removed.
        if (onClose != null) {
            IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, contentDescription = "Закрыть") }
        }
    }
    // The 2 dp strip in the page hue appears only after the content has scrolled past its top,
    // marking the edge under the tinted bar.
    if (hue != null && scrollState.value > 0) {
        Row(Modifier.fillMaxWidth().height(2.dp).background(hue.color()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {}
    }
    // The machine's current host from the machines map wins; the host stored on the session is
    // used only when the machine is not known.
    val host = machines[session.machineId]?.host ?: session.host
    // Both sheet flags are remembered per session id, so switching to another session closes an
    // open path sheet or issue sheet. They are passed down as MutableState so rows deep in the
    // body can open them.
    val pathState = remember(session.id) { mutableStateOf(false) }
    var pathOpen by pathState
    val openedState = remember(session.id) { mutableStateOf<RightsIssue?>(null) }
    var opened by openedState
    // Without an assistant key there is nothing to read the answer mode from, so Off is shown.
    val mode = assistantKey?.let { o -> Assistants.answerModeOf(settings, o) } ?: Assistants.AnswerMode.Off
    // A Place destination that carries an issue was reached from the attention list, so a tile
    // leading back there is placed above the scrolling column.
    if (destination is RightsDestination.Place && destination.issue != null) {
        Group(modifier = Modifier.padding(horizontal = 16.dp)) { newsPlaceTile(navigation) }
    }
    SettingsPageColumn(scrollState = scrollState) {
        RightsPageBody(destination, places, assistantKey, cage, online, navigation, pathState, client, session, requests, openedState, host, mode, open, assistant, provider, settings)
    }
    if (pathOpen) {
        // When the cage does not report folder controls, checkRightsFolder returns an unavailable
        // result instead of checking.
        RightsPathSheet(client, session, places, folderControls = (health?.folderControls == true)) {
            pathOpen = false
        }
    }
    opened?.let { went ->
        // «личка» — личный чат (id места null), «группа …» — место группы
        val jump = went.where?.takeUnless { it == "личка" }?.replaceFirst("группа ", "group:")
        // The null check is needed because an issue with no "where" also yields a null jump, which
        // would otherwise wrongly match the personal chat's null id.
        val target = places.firstOrNull { it.id == jump }?.takeIf { went.where != null }
        // A matched place gives its full title; otherwise rightsIssuePlace turns the raw "where"
        // into a generic label, or null when it is blank.
        val place = target?.title ?: rightsIssuePlace(went.where)
        // The first matching case wins: a model problem leads to models, cage and computer
        // problems lead to the Cage screen, and folder or module problems lead to their place only
        // when it was found. Anything else gets no fix row. Each action clears opened first, so
        // the sheet closes before navigating.
        val action: (() -> Unit)? = when {
            went.needsModel -> { { opened = null; onModel() } }
            went.kind == RightsIssue.Kind.Cage || went.kind == RightsIssue.Kind.Computer -> {
                { opened = null; navigation.open(RightsDestination.Cage) }
            }
            target != null && (went.kind == RightsIssue.Kind.Folder || went.kind == RightsIssue.Kind.Module) -> {
                { opened = null; navigation.open(RightsDestination.Place(target.id, went)) }
            }
            else -> null
        }
        RightsIssueSheet(went, place, host, cage, { opened = null }, action)
    }
}

/**
 * Body of the Questions destination: permission modes of the session, the answer mode for agent
 * questions, and a dialog for withdrawing permissions from the machine. saving disables all
 * controls while a request runs.
 */
@Composable
private fun RightsQuestions(
    client: HappierClient,
    session: SessionInfo?,
    host: String?,
    mode: Assistants.AnswerMode,
    assistantKey: String?,
    caged: Boolean,
) {
    // The state here is local to this destination, so leaving Questions drops the confirm dialog
    // and any failure text.
    val scope = rememberCoroutineScope()
    var confirming by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }

    // The failure notice stays until a later save succeeds and clears failed.
    failed?.let { Notice("Не сохранилось: $it", true) }
    permissionStatusNote(session, host)?.let { Notice(it) }
    Group(
        "Перед действиями",
        if (caged) {
            "Даже без вопросов — только внутри клетки. Что открыто, решают места."
        } else {
            "Режим определяет, когда ассистент спросит перед действием."
        },
    ) {
        session?.let { info ->
            SessionPermissions(
                info,
                busy = saving,
                onWithdraw = { confirming = true },
                onChange = { change ->
                    scope.launch {
                        saving = true
                        // The outcome is folded into failed: success clears the previous error,
                        // failure stores its readable text from msg.
                        runCatching { client.setPermissionMode(info.id, change) }.fold(
                            onSuccess = { failed = null },
                            onFailure = { failed = msg(it) },
                        )
                        saving = false
                    }
                },
            )
        }
    }
    // The control is enabled only with an assistant key and no save running; the lambda re-checks
    // the key because the enabled flag alone does not guard the callback.
    AssignmentsAnswerMode(
        mode,
        enabled = assistantKey != null && !saving,
        label = "Вопросы агентов",
    ) { answers ->
        val key = assistantKey ?: return@AssignmentsAnswerMode
        // тот же режим повторно не сохраняем
        if (answers == mode) return@AssignmentsAnswerMode
        scope.launch {
            saving = true
            runCatching { client.setAnswerMode(key, answers) }.fold(
                onSuccess = { failed = null },
                onFailure = { failed = msg(it) },
            )
            saving = false
        }
    }

    // Confirming requires a machine id; without one the dialog just closes and nothing is sent.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    confirming = false
                    val uuid = session?.machineId ?: return@TextButton
                    scope.launch {
                        saving = true
                        // withdrawMachine returns a Result here, so it is folded directly, without
                        // runCatching.
                        client.withdrawMachine(uuid).fold(
                            onSuccess = { failed = null },
                            onFailure = { failed = msg(it) },
                        )
                        saving = false
                    }
                }) { Text("Убрать") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { confirming = false }) { Text("Отмена") }
            },
            title = { Text("Убрать разрешения с этой машины?") },
            text = { Text("Ассистенты больше не смогут работать на ней, пока вы не выдадите их заново. Автоматизации останутся в home.") },
            destructive = true,
        )
    }
}

/** Нездоровье сгруппировано по виду. */
@Composable
private fun RightsAttention(
    issues: List<RightsIssue>,
    places: List<RightsPlace>,
    cage: AssistantSandboxState?,
    onIssue: (RightsIssue) -> Unit,
) {
    // без проблем — только подсказка о состоянии клетки
    if (issues.isEmpty()) Hint(
        if (cage?.checking == true) "Проверяем клетку…" else "Компьютер не сообщает о проблемах.",
    )
    // groupBy keeps kinds in the order of their first issue. Module, Folder and File get their own
    // titles; every other kind shares the cage-and-computer title, so two such kinds give two
    // groups with the same title.
    issues.groupBy { it.kind }.forEach { (kind, items) ->
        val label = when (kind) {
            RightsIssue.Kind.Module -> "Модули не дошли до клетки"
            RightsIssue.Kind.Folder -> "Папки"
            RightsIssue.Kind.File -> "Файлы"
            else -> "Клетка и компьютер"
        }
        val icon = when (kind) {
            RightsIssue.Kind.Module -> Icons.Outlined.Extension
            RightsIssue.Kind.Folder, RightsIssue.Kind.File -> Icons.Outlined.Folder
            else -> Icons.Outlined.Shield
        }
        Group(label) {
            RightsAttentionIssues(items, places, icon, onIssue)
        }
    }
    // With a cage, a last group adds its status line, when one exists, and a refresh row under a
    // note that module and folder data update after the cage starts.
    if (cage != null) Group(
        null,
        "Сведения о модулях и папках обновляются после запуска клетки.",
    ) { AssistantSandbox.statusLine(cage.status, cage.online)?.let { TextBlock(it) }; RightsCageRefresh(cage) }
}

@Composable
private fun RightsIssueSheet(
    issue: RightsIssue,
    place: String?,
    host: String?,
    cage: AssistantSandboxState?,
    onDismiss: () -> Unit,
    onFix: (() -> Unit)?,
) {
    // Raw-text mode starts off for each new sheet; the clipboard is used to copy the login
    // command.
    val showRaw = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // Команду входа показываем, только если модулю нужен вход.
    val command = if (issue.needsLogin) {
        "happier mcp login <адрес модуля>"
    } else null

    AdaptiveSheet(onDismiss = onDismiss) {
        rightsIssueSheetBody(issue, place, command, host, cage, showRaw, clipboard, onDismiss, onFix)
    }
}

/** Запускает изменение, если сохранение ещё не идёт; ошибку кладёт в [failed]. */
private fun rightsQuestionsSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    failed: MutableState<String?>,
    change: suspend () -> Unit,
) {
    // A second call while a save runs is ignored. Failure text is cleared before the new attempt.
    if (saving.value) return
    saving.value = true; failed.value = null
    scope.launch {
        try {
            change()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope's cancellation is not reported as a save
            // failure; the finally block still resets saving.
            throw e
        } catch (e: Exception) {
            failed.value = ErrorText.of(e, "проверьте связь")
        } finally {
            saving.value = false
        }
    }
}

@Composable
private fun pageBarCloseAction(onClose: (() -> Unit)?) {
    // The circle close button is drawn only when a close action exists.
    if (onClose != null) {
        CircleButton(
            icon = Icons.Outlined.Close,
            contentDescription = "Закрыть",
            onClick = onClose,
        )
    }
}

@Composable
private fun newsPlaceTile(navigation: RightsNavigation) {
    // Goes back one step in navigation, normally to the attention list; the lambda is remembered
    // per navigation instance.
    ActionRow(
        "← Требует внимания",
        Icons.Outlined.WarningAmber,
        onClick = remember(navigation) { { navigation.back() } },
    )
}

@Composable
private fun ColumnScope.SandboxSection(
    provider: Boolean,
    online: Boolean,
    cage: AssistantSandboxState?,
    issues: List<RightsIssue>,
    host: String?,
    navigation: RightsNavigation,
) {
    // The first true case wins. For example, a provider offline shows "Компьютер не в сети" even
    // with a ready status. A caged own chat that is "ready" but has a Cage issue skips "Клетка
    // работает". If on is true and no other case fits, it ends at plain "Клетка".
    val caption = when {
        provider && !online -> "Компьютер не в сети"
        cage?.checking == true -> "Проверяем клетку…"
        cage?.status?.ownChatCaged == true &&
            cage?.status?.state == "ready" &&
            issues.none { it.kind == RightsIssue.Kind.Cage } -> "Клетка работает"
        cage?.status?.ownChatCaged == false -> "Клетка в группах"
        cage?.status?.on == false -> "Нужно обновление"
        cage?.status == null -> "Статус клетки неизвестен"
        else -> "Клетка"
    }
    // The caption is the title and the host is the value; tapping opens the Cage screen.
    NavRow(
        title = caption,
        value = host,
        icon = Icons.Outlined.Shield,
        tone = Hue.Leaf,
    ) { navigation.open(RightsDestination.Cage) }
    // The attention row appears only when there are issues, with their count as meta.
    if (issues.isNotEmpty()) {
        RowDivider(true)
        NavRow(
            "Требует внимания",
            meta = issues.size.toString(),
            icon = Icons.Outlined.WarningAmber,
            tone = Hue.Amber,
        ) { navigation.open(RightsDestination.Attention) }
    }
}

// Opens the rights of the tapped place.
private fun openPlace(navigation: RightsNavigation): (RightsPlace) -> Unit =
    { navigation.open(RightsDestination.Place(it.id)) }

@Composable
private fun ColumnScope.AccessEditor(
    session: SessionInfo,
    navigation: RightsNavigation,
    mode: Assistants.AnswerMode,
) {
    // Both rows open the same Questions screen; one shows the session's permission mode, the other
    // the answer mode.
    NavRow(
        "Действия",
        meta = rightsPermissionTitle(session.permissionMode),
        icon = Icons.Outlined.TouchApp,
        tone = Hue.Pink,
    ) { navigation.open(RightsDestination.Questions) }
    RowDivider(true)
    NavRow(
        "Вопросы агентов",
        meta = mode.title,
        icon = Icons.Outlined.HowToReg,
        tone = Hue.Pink,
    ) { navigation.open(RightsDestination.Questions) }
}

@Composable
private fun ColumnScope.RecheckSandbox(cage: AssistantSandboxState, online: Boolean) {
    // Rechecking is disabled while offline or while a check is already running; the label switches
    // to the progress text during a check.
    ActionRow(text = if (cage.checking) "Проверяем…" else "Проверить снова",
        enabled = online && !cage.checking, onClick = cage.recheck)
}

// Shows the tapped issue in the detail dialog.
private fun showDetail(detail: MutableState<RightsIssue?>): (RightsIssue) -> Unit =
    { detail.value = it }

// Draws the body for the selected rights destination.
@Composable
private fun RightsPageBody(destination: RightsDestination, places: List<RightsPlace>, assistantKey: String?, cage: AssistantSandboxState?, online: Boolean, navigation: RightsNavigation, pathOpen: MutableState<Boolean>, client: HappierClient, session: SessionInfo, issues: List<RightsIssue>, detail: MutableState<RightsIssue?>, host: String?, mode: Assistants.AnswerMode, place: RightsPlace?, assistant: Assistants.Assistant, provider: Boolean, settings: JsonObject?) {
    // Each destination fills one column with 14 dp gaps.
    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp)) {
        when (destination) {
            RightsDestination.Home -> {
                Group { SandboxSection(provider, online, cage, issues, host, navigation) }
                // Path checking is offered only while the cage is on and the computer is online;
                // the callbacks are remembered so rows do not get new lambdas on each pass.
                RightsPlaces(places, assistantKey, settings, cage?.status?.on == true && online, remember(navigation) { openPlace(navigation) }, remember(pathOpen) { { pathOpen.value = true } })
                Group(title = "Когда спрашивает") { AccessEditor(session, navigation, mode) }
            }
            RightsDestination.Cage -> {
                // The offline notice sits above the cage details, which still show the last known
                // status.
                if (!online) {
                    Notice("Компьютер ассистента не в сети.")
                }
                cage?.let { current ->
                    current.status?.let { Hint(AssistantSandbox.caption(it)) }
                    // The "not reported" hint appears only when there is no status, no check
                    // running and the computer is online, so it is not shown mid-check or while
                    // offline.
                    if (current.status == null && !current.checking && online) {
                        Hint("Компьютер не сообщил состояние клетки.")
                    }
                    // Extra sandbox controls come before the recheck row.
                    AssistantSandboxExtras(client, session, current)
                    Group { RecheckSandbox(current, online) }
                }
            }
            RightsDestination.Attention -> {
                // Tapping an issue stores it in detail, which the page turns into the issue sheet.
                RightsAttention(issues, places, cage, remember(detail) { showDetail(detail) })
            }
            RightsDestination.Questions -> {
                RightsQuestions(client, session, host, mode, assistantKey, caged = cage?.status?.ownChatCaged == true)
            }
            is RightsDestination.Place -> {
                val selected = place
                if (selected == null) {
                    Notice("Это место больше недоступно.")
                } else key(selected.id) {
                    // The personal chat (id null) stays in the list only when the own chat is
                    // caged. The list is only used to look up group titles for issue rows.
                    val visiblePlaces = places.filter { item -> item.id != null || cage?.status?.ownChatCaged == true }
                    RightsPlacePage(client, assistant, selected, visiblePlaces, cage, issues, destination.issue)
                }
            }
        }
    }
}

private fun closeDetailThenModel(onModel: () -> Unit, detail: MutableState<RightsIssue?>) {
    // The detail is cleared first so the sheet closes before leaving for the model picker.
    detail.value = null
    onModel()
}

/**
 * Closes the issue sheet, then opens the Cage screen.
 */
private fun closeDetailThenOpenCage(navigation: RightsNavigation, detail: MutableState<RightsIssue?>) { detail.value = null; navigation.open(RightsDestination.Cage) }

/**
 * Closes the issue sheet, then opens the target place carrying the issue, so that page shows it as
 * a notice.
 */
private fun closeDetailThenOpenPlace(navigation: RightsNavigation, target: RightsPlace, issue: RightsIssue, detail: MutableState<RightsIssue?>) { detail.value = null; navigation.open(RightsDestination.Place(target.id, issue)) }

@Composable
private fun RightsPlaces(
    places: List<RightsPlace>,
    assistantKey: String?,
    settings: JsonObject?,
    canCheck: Boolean,
    onPlace: (RightsPlace) -> Unit,
    onCheck: () -> Unit,
) {
    // The expanded flag is not keyed, so it resets only when this list leaves composition.
    var all by remember { mutableStateOf(false) }
    // Only the first two places are shown until the full list is requested.
    val head = remember(places, all) { if (all) places else places.take(2) }
    Group {
        head.forEachIndexed { i, p ->
            if (i > 0) RowDivider(true)
            // The personal chat shows the assistant's own windows summary, prefixed with
            // "Поручения"; other places show the summary of that place's windows.
            val summary =
                if (p.id == null) {
                    AssistantWindows.summary(AssistantWindows.of(settings, assistantKey))
                } else {
                    AssistantWindows.placeSummary(AssistantWindows.ofPlace(settings, assistantKey, p.id))
                }
            NavRow(
                title = p.title,
                sub = if (p.id == null) "Поручения · " + summary else summary,
                icon = p.icon,
                hue = p.hue,
                onClick = { onPlace(p) },
            )
        }
        // The "all groups" row appears only while some places are hidden.
        if (places.size > head.size) {
            RowDivider(true)
            NavRow(
                title = "Все группы",
                icon = Icons.Outlined.Groups,
                hue = Hue.Violet,
                count = (places.size - 2).toString(),
                onClick = { all = true },
            )
        }
        // The path check row is shown only when the caller passes canCheck.
        if (canCheck) {
            RowDivider(true)
            NavRow(
                title = "Проверить путь",
                sub = "Где открыта папка",
                icon = Icons.Outlined.Search,
                hue = Hue.Green,
                onClick = onCheck,
            )
        }
    }
}

/** Режимы прав текущей сессии. Тап по другому режиму сразу сохраняет его,
 *   а режим с обходом сначала просит подтверждения. */
@Composable
private fun ColumnScope.RightsPermissionOptions(
    session: SessionInfo,
    client: HappierClient,
    saving: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
    save: (suspend () -> Unit) -> Unit,
) {
    // The stored mode is normalized so it can be compared with option ids. Tapping the current
    // mode does nothing, and a dangerous mode only raises the confirm flag.
    val current = canonicalPermissionMode(session.permissionMode)
    permissionOptions(session.agent).forEachIndexed { index, option ->
        if (index > 0) RowDivider()
        ChoiceRow(
            rightsPermissionTitle(option.id),
            option.subtitle,
            current == option.id,
            dangerous = option.dangerous,
            enabled = !saving.value,
            clickable = true,
            onClick = {
                if (current != option.id) {
                    if (option.dangerous) {
                        confirming.value = true
                    } else {
                        // Every save goes through the caller's save helper, which tracks saving
                        // and failure.
                        save { client.setPermissionMode(session.id, option.id) }
                    }
                }
            },
        )
    }
}

/** Смена режима ответов ассистента; без ключа ассистента или при том же режиме ничего не делает. */
private fun rightsAnswerModeChange(
    client: HappierClient,
    assistantKey: String?,
    mode: Assistants.AnswerMode,
    save: (suspend () -> Unit) -> Unit,
): (Assistants.AnswerMode) -> Unit = { want ->
    if (assistantKey != null && want != mode) {
        // Nothing is sent without a key or when the wanted mode equals the current one.
        save { client.setAnswerMode(assistantKey, want) }
    }
}

/** Подтверждение режима с обходом: закрывает вопрос и сохраняет режим. */
@Composable
private fun RightsConfirmDangerButton(
    session: SessionInfo,
    client: HappierClient,
    confirming: MutableState<Boolean>,
    save: (suspend () -> Unit) -> Unit,
) {
    // The confirm flag is cleared before saving. The saved mode is the first dangerous option for
    // the agent; if the agent has none, the save runs and sets nothing.
    TextButton({
        confirming.value = false
        save {
            permissionOptions(session.agent).firstOrNull { it.dangerous }
                ?.let { client.setPermissionMode(session.id, it.id) }
        }
    }) {
        Text("Включить")
    }
}

@Composable
private fun RightsDismissDangerButton(confirming: MutableState<Boolean>) {
    // Cancelling only clears the flag; no mode is saved.
    TextButton({ confirming.value = false }) {
        Text("Отмена")
    }
}

/** Список замечаний одной группы; для групповых чатов место показывается названием группы. */
@Composable
private fun ColumnScope.RightsAttentionIssues(
    items: List<RightsIssue>,
    places: List<RightsPlace>,
    icon: ImageVector,
    onIssue: (RightsIssue) -> Unit,
) {
    // Rows are separated by dividers from the second one on.
    items.forEachIndexed { index, issue ->
        if (index > 0) RowDivider(true)
        // A group issue looks up its place through the "group:" id to show the real group name.
        // For example, "группа abc" finds the title of "group:abc", or plain "Группа" when that
        // place is gone.
        val where = if (issue.where?.startsWith("группа ") == true) {
            places.firstOrNull { it.id == "group:" + issue.where.substringAfter(' ') }?.title ?: "Группа"
        } else {
            rightsIssuePlace(issue.where)
        }
        // The subtitle joins reason and place with " · ", skipping whichever is null.
        NavRow(
            issue.title,
            listOfNotNull(issue.reason, where).joinToString(" · "),
            icon,
            hue = Hue.Amber,
            onClick = { onIssue(issue) },
        )
    }
}

@Composable
private fun ColumnScope.RightsCageRefresh(cage: AssistantSandboxState) {
    // Unlike RecheckSandbox, this row reads online from the cage state itself rather than from a
    // parameter.
    ActionRow(
        if (cage.checking) "Проверяем…" else "Обновить статус",
        enabled = cage.online && !cage.checking,
        onClick = cage.recheck,
    )
}

@Composable
private fun ColumnScope.RightsIssueRaw(issue: RightsIssue) {
    // Shows the unprocessed error text of the issue.
    TextBlock(issue.raw)
}

/**
 * Content of the rights-issue sheet: either the raw error text, or the explanation of the
 * issue with the place, the command to run, the retry hint and the fix action.
 */
@Composable
private fun ColumnScope.rightsIssueSheetBody(
    issue: RightsIssue,
    place: String?,
    command: String?,
    host: String?,
    cage: AssistantSandboxState?,
    showRaw: MutableState<Boolean>,
    clipboard: ClipboardManager,
    onDismiss: () -> Unit,
    onFix: (() -> Unit)?,
) {
    // Raw mode replaces the whole explanation with the error text and a way back.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(if (showRaw.value) "Текст ошибки" else issue.title, style = MaterialTheme.typography.titleLarge)
        if (showRaw.value) {
            Group { RightsIssueRaw(issue) }
            Group { rightsIssueSheetRawToggle(showRaw) }
        } else {
            Group(title = "Почему") { rightsIssueSheetWhy(issue) }
            if (place != null) Group(title = "Где не работает") { rightsIssueSheetWhere(place) }
            if (command != null) {
                // Without a known host the instruction names the assistant's computer in general.
                val target = host ?: "компьютере ассистента"
                Group(title = "Что сделать", subtitle = "Подставьте адрес этого модуля. Выполните на $target.") {
                    rightsIssueSheetHowToCopy(command, clipboard)
                }
            }
            if (cage != null) {
                // The retry note appears only when the issue has a place.
                Group(subtitle = if (place == null) null else "Если вы уже исправили причину, запустите новый ход ассистента.") {
                    rightsIssueSheetRetry(cage, onDismiss)
                }
            }
            Group {
                // The fix row and the raw-text row always close the explanation.
                rightsIssueSheetFix(onFix, issue, place, showRaw)
            }
        }
    }
}

// Header of a rights place page: the place's icon tile, the title and a hint for that place.
@Composable
private fun RightsPlaceHeader(place: RightsPlace, assistant: Assistants.Assistant) {
    // The tile uses the place's icon and hue, next to the assistant name and a place-specific
    // hint.
    Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconTile(icon = place.icon, hue = place.hue)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            AppText(text = "Права " + assistant.name, style = MaterialTheme.typography.titleMedium)
            val id = place.id
            // A null id stands for the personal chat.
            val context = when {
                id == null -> "Личный чат → Поручения → Их агенты. Получают эти права. Для существующего проекта нужен доступ на запись к его папке."
                id == "game" -> "Открывайте в играх только то, что готовы доверить другим игрокам."
                else -> "Здесь задаются права ассистента для этой группы. Настройка «Кому отвечает» определяет, чьи обращения запускают ответ. Ответ виден всей группе."
            }
            AppText(text = context, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun BrowserRowContent(browser: AssistantBrowserState) {
    // Draws the browser row for the given browser state.
    AssistantBrowserRow(browser)
}

@Composable
private fun TrustRows(canEdit: Boolean, browser: AssistantBrowserState?, session: SessionInfo, trustOpen: MutableState<Boolean>) {
    // Read-only viewers see the browser state here instead of its editable control.
    if (!canEdit && browser != null) { AssistantBrowserRow(browser); RowDivider(true) }
    // The value summarizes chat trust from PeerHolds; tapping sets the shared flag that opens the
    // trust sheet.
    NavRow(title = "Принимать без подтверждения от…", icon = Icons.Outlined.HowToReg, value = peerTrustSummary(PeerHolds.chatTrust(session)), hue = Hue.Blue, onClick = { trustOpen.value = true })
}

/** Текст ошибки сохранения для заметки «Не сохранилось». */
private fun msg(e: Throwable): String = ErrorText.of(e, "проверьте связь")

/** Название места замечания по его «где»: «личка» — личный чат, «группа …» — группа; пусто — null. */
private fun rightsIssuePlace(where: String?): String? = when {
    where.isNullOrBlank() -> null
    where == "личка" -> "Личный чат"
    where == AssistantWindows.GAME_PLACE -> "Игры"
    where.startsWith("группа ") -> "Группа"
    else -> where
}

/**
 * Режимы прав сессии [info] и строка, убирающая разрешения с её машины. Тап по другому режиму
 * сразу отдаёт его в [onChange]; режим с обходом сначала просит подтверждения.
 */
@Composable
private fun ColumnScope.SessionPermissions(
    info: SessionInfo,
    busy: Boolean,
    onWithdraw: () -> Unit,
    onChange: (String) -> Unit,
) {
    // The confirm flag is remembered per session id, so a pending confirmation does not carry over
    // to another session.
    val confirming = remember(info.id) { mutableStateOf(false) }
    val current = canonicalPermissionMode(info.permissionMode)
    permissionOptions(info.agent).forEachIndexed { index, option ->
        if (index > 0) RowDivider()
        ChoiceRow(
            rightsPermissionTitle(option.id),
            option.subtitle,
            current == option.id,
            dangerous = option.dangerous,
            enabled = !busy,
            onClick = {
                if (current != option.id) {
                    // A safe mode is passed straight to onChange; a dangerous one waits for the
                    // dialog.
                    if (option.dangerous) confirming.value = true else onChange(option.id)
                }
            },
        )
    }
    // Without a machine there is nothing to withdraw.
    if (info.machineId != null) {
        // The withdraw row is disabled while a save runs; the confirmation itself lives in the
        // caller.
        RowDivider()
        ActionRow("Убрать разрешения с этой машины", destructive = true, enabled = !busy, onClick = onWithdraw)
    }
    if (confirming.value) {
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            confirmButton = {
                TextButton({
                    confirming.value = false
                    // Confirming saves the first dangerous option for the agent, if any.
                    permissionOptions(info.agent).firstOrNull { it.dangerous }?.let { onChange(it.id) }
                }) { Text("Включить") }
            },
            dismissButton = { RightsDismissDangerButton(confirming) },
            title = { Text("Работать без вопросов?") },
            text = { Text("Ассистент будет делать всё сам, не спрашивая перед действиями.") },
            destructive = true,
        )
    }
}

/**
 * Права одного места: шапка, замечания этого места, окошки клетки места, а в личном чате ещё
 * браузер и доверие. [focused] — замечание, с которого сюда перешли.
 */
@Composable
private fun RightsPlacePage(
    client: HappierClient,
    assistant: Assistants.Assistant,
    place: RightsPlace,
    places: List<RightsPlace>,
    cage: AssistantSandboxState?,
    issues: List<RightsIssue>,
    focused: RightsIssue?,
) {
    // The personal chat rows use the assistant's session, and the trust sheet receives all
    // sessions.
    val session = assistant.session
    val sessions by client.sessions.collectAsState()
    Group { RightsPlaceHeader(place, assistant) }
    // «личка» is the personal chat (id null), «группа …» the group's place.
    val here = issues.filter { it.where != null && it.where.takeUnless { w -> w == "личка" }?.replaceFirst("группа ", "group:") == place.id }
    // The notice starts with the issue this page was opened from and resets when the place or that
    // issue changes; tapping another issue here replaces it.
    var shown by remember(place.id, focused) { mutableStateOf(focused) }
    shown?.let { Notice("${it.title}: ${it.reason}", true) }
    // Only issues whose "where" maps to this place's id are listed.
    if (here.isNotEmpty()) Group("Здесь не работает") { RightsAttentionIssues(here, places, Icons.Outlined.WarningAmber) { shown = it } }
    // Without windows words the place is the personal chat and edits the assistant's own windows.
    AssistantWindowsGroups(client, session, place.windows)
    // Browser and trust rows belong only to the personal chat, whose place id is null.
    if (place.id == null) {
        val browser = rememberAssistantBrowser(client, session)
        val trustOpen = remember(session.id) { mutableStateOf(false) }
        // The browser is edited beside the windows while the personal chat runs in the cage.
        val canEdit = cage?.status?.ownChatCaged == true
        // Editing the browser is offered only while the own chat is caged; otherwise TrustRows
        // shows the browser read-only.
        if (canEdit && browser != null) Group { BrowserRowContent(browser) }
        Group { TrustRows(canEdit, browser, session, trustOpen) }
        // The trust sheet is closed by clearing the same flag.
        if (trustOpen.value) ChatPeerTrustSheet(client, session, sessions) { trustOpen.value = false }
    }
}

/** Лист «Проверить путь»: в каких местах открыта папка компьютера ассистента. */
@Composable
private fun RightsPathSheet(
    client: HappierClient,
    session: SessionInfo,
    places: List<RightsPlace>,
    folderControls: Boolean,
    onDismiss: () -> Unit,
) {
    // The path, result and checking state live only as long as the sheet.
    val scope = rememberCoroutineScope()
    var path by remember { mutableStateOf("") }
    val result = remember { mutableStateOf<RightsFolderResult?>(null) }
    val checking = remember { mutableStateOf(false) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Проверить путь", style = MaterialTheme.typography.titleLarge)
            AppTextField(
                value = path,
                onValueChange = { path = it; result.value = null },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("Путь к папке") },
                singleLine = true,
            )
            Group {
                // The button is disabled for a blank path or while a check runs; checking is set
                // before the coroutine starts, so a second tap cannot start another.
                ActionRow(
                    if (checking.value) "Проверяем…" else "Проверить",
                    enabled = path.isNotBlank() && !checking.value,
                    onClick = {
                        checking.value = true
                        scope.launch { rightsPathCheck(client, session, path, places, folderControls, result, checking) }
                    },
                )
            }
            // Results are read in priority order: unavailable cage, old app version, folder not
            // opened, then the list of places.
            result.value?.let { r ->
                when {
                    r.unavailable -> Notice("Папки проверяет клетка, а она на этом компьютере пока не сообщает о них.")
                    r.legacy -> Notice("На компьютере ассистента старая версия ZenmeRex — обновите её, чтобы проверять папки.")
                    !r.canOpen -> Notice(r.reason ?: "Папка не открылась.", true)
                    else -> {
                        // The footer shows the resolved path that was checked, with ~ expanded
                        // when the home folder was known.
                        Group(title = "Где открыта", footer = r.path) {
                            if (r.matches.isEmpty()) TextBlock("Эта папка не открыта ни в одном месте.")
                            r.matches.forEachIndexed { i, m ->
                                if (i > 0) RowDivider(true)
                                // Each match shows the place, write or read access, and the root
                                // as written in the settings.
                                InfoRow(m.place, (if (m.write) "запись" else "чтение") + " · " + m.root)
                            }
                        }
                        // Lists folders under the checked path that some place opens on their own.
                        if (r.children.isNotEmpty()) Hint("Внутри открыты отдельно: " + r.children.joinToString(", "))
                        if (r.unchecked.isNotEmpty()) {
                            // Places without a folder list depend on the computer's own rules, so
                            // they are named without a verdict.
                            Hint("Обычные папки компьютера открыты в: " + r.unchecked.joinToString(", ") + ". Входит ли в них эта папка, решает компьютер.")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Где открыта папка [path]: её место, корень и запись по окошкам каждого из [places]. Папку
 * сначала читает компьютер ассистента — так видно, что она есть. Без [supported] клетка папок
 * не показывает и проверять нечего.
 */
internal suspend fun checkRightsFolder(
    client: HappierClient,
    session: SessionInfo,
    path: String,
    places: List<RightsPlace>,
    supported: Boolean,
): RightsFolderResult {
    // The machine id and the assistant key are both needed to read the places' windows on that
    // machine.
    val machineId = session.machineId
    val key = Assistants.avatarKey(session)
    // Without folder support, a machine or a key, the result is marked unavailable and no request
    // is made.
    if (!supported || machineId == null || key == null) {
        return RightsFolderResult(null, false, null, emptyList(), emptyList(), emptyList(), unavailable = true)
    }
    // Relative input is refused: folderPath yields null for it, and the result carries the hint
    // about full paths.
    val asked = AssistantWindows.folderPath(path)
        ?: return RightsFolderResult(null, false, "Нужен полный путь: /…, ~/… или C:\\…", emptyList(), emptyList(), emptyList())
    // A failed home lookup is tolerated; ~ paths then stay unexpanded in rightsExpand.
    val home = runCatching { client.homeDir(machineId) }.getOrNull()
    val full = rightsExpand(asked, home)
    try {
        // Listing the folder on the assistant's computer shows that it exists and opens. Any
        // failure returns canOpen false with readable text, and legacy when MachineRetry.lacks
        // marks the machine as missing the call. Cancellation is rethrown.
        client.fsList(machineId, full)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return RightsFolderResult(full, false, ErrorText.of(e, "папка не открылась"), emptyList(), emptyList(), emptyList(), legacy = MachineRetry.lacks(e))
    }
    // A snapshot of the current settings is read once for all places.
    val settings = client.accountSettings.value
    val matches = mutableListOf<RightsFolderMatch>()
    val children = mutableListOf<String>()
    val unchecked = mutableListOf<String>()
    for (p in places) {
        // The personal chat uses the assistant's own windows; every other place uses that place's
        // windows.
        val w = if (p.id == null) AssistantWindows.of(settings, key) else AssistantWindows.ofPlace(settings, key, p.id)
        // Usual home folders are decided by the computer, not by the list.
        val folders = w.folders
        // A place without a folder list cannot be matched here, so its title goes to unchecked.
        if (folders == null) {
            unchecked += p.title
            continue
        }
        for (f in folders) {
            val root = rightsExpand(f.path, home)
            // Example: root /home/u/proj and full /home/u/proj/src is a match; full /home/u under
            // the same root instead adds /home/u/proj to children. Matches keep the unexpanded
            // f.path.
            if (rightsWithin(root, full)) matches += RightsFolderMatch(p.title, f.path, f.write)
            else if (rightsWithin(full, root)) children += f.path
        }
    }
    // Children are deduplicated, since several places may open the same subfolder; matches are
    // kept per place and folder.
    return RightsFolderResult(full, true, null, children.distinct(), matches, unchecked)
}

/** Путь от домашней папки (~/…) — от [home] компьютера; без неё путь остаётся как есть. */
private fun rightsExpand(path: String, home: String?): String = when {
    // Without a home folder every path is returned unchanged.
    home == null -> path
    path == "~" -> home
    // Both separators are accepted after the tilde. For example, home /home/u and "~/work" join to
    // /home/u/work, while "~user" falls through unchanged.
    path.startsWith("~/") || path.startsWith("~\\") -> RemotePath.join(home, path.substring(2))
    else -> path
}

/** Лежит ли [path] в [root] или совпадает с ним; пути Windows сравниваются без учёта регистра. */
private fun rightsWithin(root: String, path: String): Boolean {
    // Both paths are normalized before comparing; the root alone decides whether the comparison
    // ignores case.
    val r = RemotePath.norm(root)
    val p = RemotePath.norm(path)
    val windows = RemotePath.isWindows(r)
    val sep = RemotePath.separator(r)
    // The separator is appended so that a sibling prefix does not match. For example, root /a/b
    // contains /a/b/c but not /a/bc; a root like C:\ that already ends in a separator is used as
    // is.
    return p.equals(r, windows) || p.startsWith(if (r.endsWith(sep)) r else "$r$sep", windows)
}

@Composable
private fun rightsIssueSheetRawToggle(showRaw: MutableState<Boolean>) {
    // Leaves raw mode and returns to the explanation.
    ActionRow("К причине", onClick = { showRaw.value = false })
}

@Composable
private fun rightsIssueSheetWhy(issue: RightsIssue) {
    // The reason text of the issue.
    TextBlock(issue.reason)
}

@Composable
private fun rightsIssueSheetWhere(place: String) {
    // The place label computed by the caller.
    TextBlock(place)
}

@Composable
private fun rightsIssueSheetHowToCopy(command: String, clipboard: ClipboardManager) {
    // The copy button puts the command on the clipboard as plain text.
    ActionItemRow(command) {
        RowActionButton("Копировать") { clipboard.setText(AnnotatedString(command)) }
    }
}

@Composable
private fun rightsIssueSheetRetry(cage: AssistantSandboxState, onDismiss: () -> Unit) {
    // The sheet closes first, then the check starts; off while offline or while a check runs.
    ActionRow(
        if (cage.checking) "Проверяем…" else "Обновить статус",
        enabled = cage.online && !cage.checking,
        onClick = { onDismiss(); cage.recheck() },
    )
}

/** Переход к исправлению (модели, клетка или разрешение места) и строка с текстом ошибки. */
@Composable
private fun rightsIssueSheetFix(onFix: (() -> Unit)?, issue: RightsIssue, place: String?, showRaw: MutableState<Boolean>) {
    // The label follows the fix: models for a model issue, the cage setup when no place is known,
    // otherwise the place's permission.
    if (onFix != null) {
        NavRow(
            if (issue.needsModel) "К моделям" else if (place == null) "К настройке клетки" else "К разрешению",
            place,
            onClick = onFix,
        )
        RowDivider(true)
    }
    // The raw-text row is always offered, whether or not there is a fix.
    NavRow("Текст ошибки", onClick = { showRaw.value = true })
}
