/*
 * Shows one task's detail page and the card that hosts it. TaskCard puts TaskPage either in a side
 * window or in a full-screen dialog. TaskPage collects the client's task and session streams and
 * looks the task up by its ref. It then lays out the header, brief, done-when condition, closure,
 * runs, footer and reopen sections in a scrolling column whose width is capped. Owner and actor
 * names come from rememberTaskPeople. Reopening goes through ReopenSheet: the page holds the flag
 * that shows it, and the sheet launches reopenTask with its reason, notify switch and error state.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskClosed
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.LocalChatStatus
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PageBar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.lerp
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.PrimaryDim
import com.zenmerex.app.ui.StatusCritical
import com.zenmerex.app.ui.cardColor
import java.time.LocalDate
import kotlinx.coroutines.launch
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import com.zenmerex.app.core.model.ChatHold
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.chat.chatMarkdownTypography
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.ProfileWindow
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.tasks.TaskRun
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.StatusWords
import com.zenmerex.app.ui.sessions.AgentTile
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.JournalEntry
import com.zenmerex.app.ui.JournalRow
import com.zenmerex.app.ui.NavRow
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.CoroutineScope
import com.zenmerex.app.ui.ButtonKind

// === per-task page ===

/**
 * One task's page: header, brief, done-when condition, closure, runs and the footer sections,
 * opened by the task's ref.
 *
 * Reads the live task items stream, falling back to the ref-derived label so the bar is
 * never empty before the task arrives.
 */
@Composable
fun TaskPage(
    client: HappierClient,
    ref: String,
    onOpenChat: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The store maps keys to wrappers, and only each wrapper's item is handed to TaskBook for the
    // lookup below.
    val storeState by client.tasks.items.collectAsState()
    val loaded by client.tasks.loaded.collectAsState()
    // The lookup is keyed on both the store snapshot and the ref, so it reruns when either
    // changes. It yields null until a matching task is present.
    val task = remember(storeState, ref) { TaskBook(storeState.mapValues { it.value.item }).find(ref) }
    // With no task yet, the title falls back to a label parsed from the ref itself. If the parse
    // also fails, the label is null.
    val label = task?.label ?: TaskItem.parseLabel(ref)?.let { TaskItem.label(it) }
    val people = rememberTaskPeople(client)
    val sessions by client.sessions.collectAsState()
    val status = LocalChatStatus.current
    // The sheet flag is page state so that the sheet can be drawn outside the scrolling column,
    // after the whole layout.
    var reopenOpen by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The header carries the task's title.
        PageBar(title = label, onBack = onBack, divider = true)

        // weight(1f) gives the scroll area all the height left below the bar. The inner column is
        // centred and never grows wider than 720dp.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp).padding(bottom = 32.dp),
            ) {
                // The loaded flag picks between a loading message and a not-found message.
                // return@Column then stops every later section, since they all need a non-null
                // task.
                if (task == null) {
                    EmptyState(
                        Icons.Outlined.TaskAlt,
                        if (loaded) "Задачи нет" else "Загрузка…",
                        if (loaded) "Её нет среди задач аккаунта." else "Задачи ещё не пришли с сервера.",
                        Modifier.padding(top = 24.dp),
                    )
                    return@Column
                }

                // Newest first: the latest session attempt on top.
                val runs = task.runs.sortedByDescending { it.at }
                // A non-null result reaches Header only as a boolean, which changes the tint and
                // the state words. Its title and id feed the notice below.
                val waiting = waitingRun(task, sessions, status)

                Header(task, people, waiting != null)

                waiting?.let { s ->
                    Notice(
                        "Агент ждёт вашего ответа в чате «${s.title}».",
                        actionLabel = "Открыть чат",
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        tone = NoticeTone.Warning,
                        onAction = remember(onOpenChat, s) { { onOpenChat(s.id) } },
                    )
                }

                // A blank or missing brief (or done-when text below) skips its group entirely,
                // rather than showing an empty one.
                task.brief?.takeIf { it.isNotBlank() }?.let { brief ->
                    Group(title = "Постановка") {
                        briefSection(brief)
                    }
                }
                task.doneWhen?.takeIf { it.isNotBlank() }?.let { doneWhen ->
                    Group(title = "Готово, когда") {
                        doneWhenSection(doneWhen)
                    }
                }

                task.closed?.let { closure ->
                    Group(title = "Итог") {
                        closedSection(closure, people, task)
                    }
                }

                // The group title carries the count, so three runs read as the title followed by
                // "· 3". With no runs, the whole group is skipped, and so is the hold control
                // inside runsSection.
                if (runs.isNotEmpty()) {
                    Group(title = "Прогоны · ${runs.size}") {
                        runsSection(runs, client, task, onOpenChat, sessions, status)
                    }
                }

                // The footer and reopen groups are always shown, whatever the task's state.
                Group {
                    footerSection(task, people)
                }
                Group {
                    reopenSection(people, task, onOpenChat, reopenOpen = { reopenOpen = true })
                }
            }
        }
    }

    // The sheet also needs a non-null task. If the task drops out of the store while the flag is
    // still set, the sheet disappears and returns when the task comes back.
    if (reopenOpen && task != null) {
        ReopenSheet(client, task, people) { reopenOpen = false }
    }
}

// === shared reads ===

// The people a task points at: the sessions and the roster assistants its owner and actors resolve
// against.
@Composable
internal fun rememberTaskPeople(client: HappierClient): TaskPeople {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // TaskPeople is rebuilt only when the sessions map or the account settings change. The
    // assistant roster is derived from both.
    return remember(sessions, settings) { TaskPeople(sessions, Assistants.list(sessions.values, settings)) }
}

// === full text ===

/**
 * The task's closure with who wrote it and when.
 */
@Composable
private fun ColumnScope.closedSection(closed: TaskClosed, people: TaskPeople, task: TaskItem) {
    // A thin wrapper that keeps the section name used by TaskPage while closedBlock does the
    // drawing.
    closedBlock(closed, people, task)
}

@Composable
private fun Header(task: TaskItem, people: TaskPeople, waitsYou: Boolean) {
    // One tint serves both the card's background blend and the header's icon and label text.
    val tint = taskHue(task, waitsYou).color()
    CardSurface(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = lerp(cardColor(), tint, 0.14f),
    ) {
        // Today's date is read on each recomposition, so relative dates shift once the day
        // changes.
        headerContent(task, waitsYou, people, LocalDate.now(), tint)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReopenSheet(
    client: HappierClient, task: TaskItem, people: TaskPeople, onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val registry = LocalChatRegistry.current
    val owner = people.owner(task)
    // The name shown is the resolved owner's name when there is one, otherwise whatever ownerName
    // returns for the task.
    val receiver = owner?.name ?: people.ownerName(task)
    var why by remember { mutableStateOf("") }
    // The switch starts on only when a chat registry is present in the composition.
    val tellOwner = remember { mutableStateOf(registry != null) }
    val error = remember { mutableStateOf<String?>(null) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Возобновить задачу", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(task.label, color = PrimaryDim, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // The reason is kept untrimmed while typing. Trimming happens where it is used, in the
            // preview and in the reopen call.
            AppTextField(why, { why = it }, label = { AppText("Причина возврата (необязательно)") }, singleLine = false, maxLines = 5)
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // An empty receiver name is shown as a dash, so the brackets are never empty.
                Text("Сообщить автору (${receiver.ifEmpty { "—" }})",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Switch(tellOwner.value, { tellOwner.value = it })
            }
            // A read-only preview. A blank reason trims to empty and becomes null, so the message
            // ends with a period and not a colon.
            AppTextField(reopenMessage(task, why.trim().ifEmpty { null }), {}, label = { AppText("Сообщение") },
                singleLine = false, enabled = false)
            // The error is written by reopenTask and cleared before each new attempt.
            if (error.value != null) {
                Text(error.value ?: "", color = StatusCritical, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PillButton(
                    "Возобновить", primary = true,
                    enabled = !tellOwner.value || registry != null,
                    modifier = Modifier.weight(1f),
                ) {
                    scope.launch {
                        error.value = null
                        // The reopen runs before the message; the sheet closes only after both.
                        reopenTask(client, task, why.trim(), registry, owner, onDismiss, error, tellOwner)
                    }
                }
                PillButton("Отмена", modifier = Modifier.weight(1f)) { onDismiss() }
            }
        }
    }
}

/**
 * A non-null reason is appended after a colon. A null reason ends the sentence with a period. Both
 * follow the label and the quoted title.
 */
fun reopenMessage(task: TaskItem, why: String?): String =
    "Задача ${task.label} «${task.title}» переоткрыта" + if (why != null) ": $why" else "."

// --- Управление рабочими агентами задачи ---------------------------------
/**
 * Поставить на паузу / продолжить рабочих агентов задачи.
 */
@Composable
private fun TaskAgentsHold(client: HappierClient, task: TaskItem, sessions: Map<String, SessionInfo>) {
    // Closed tasks get no pause or resume control.
    if (task.isClosed) return
    // Runs whose session is unknown are dropped, as are archived chats and non-work chats.
    // distinctBy removes duplicates when several runs point at the same chat.
    val chats = task.runs.mapNotNull { sessions[it.sessionId] }
        .filter { it.archivedAt == null && Assistants.isWork(it) }
        .distinctBy { it.id }
    if (chats.isEmpty()) return
    // A single held chat is enough to switch the whole control to resume.
    val held = chats.any { ChatHold.of(it.metadata) != null }
    val scope = rememberCoroutineScope()
    // Both states are keyed on task.id, so a busy flag or an old error does not carry over to
    // another task.
    val busy = remember(task.id) { mutableStateOf(false) }
    val said = remember(task.id) { mutableStateOf<String?>(null) }
    RowDivider()
    // The busy label replaces the action text while the call runs. busy and said are both passed
    // on to holdAgents.
    ActionRow(
        label = if (busy.value) "Подождите…" else if (held) "Продолжить" else "Поставить на паузу",
        icon = if (held) Icons.Outlined.PlayArrow else Icons.Outlined.Pause,
        onClick = {
            scope.launch {
                busy.value = true; said.value = null
                // Held agents are released, others held; a failure shows below.
                holdAgents(client, chats, held, said, busy)
            }
        },
    )
    // Any message placed in said is shown under the row in the error colour.
    said.value?.let { AppText(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/** Shows the task card's body in an always-open profile window. */
@Composable
private fun taskCardProfile(onDismiss: () -> Unit, body: @Composable () -> Unit) =
    ProfileWindow(true, onDismiss) { body() }

/** Shows the task card's body in a full-screen dialog. */
@Composable
private fun taskCardDialog(onDismiss: () -> Unit, body: @Composable () -> Unit) =
    Dialog(onDismiss, fullScreenDialogProperties()) { body() }

/** The task card's content: the task's detail page, closed through [onDismiss]. */
@Composable
private fun taskCardPage(client: HappierClient, ref: String, onOpenChat: (String) -> Unit, onDismiss: () -> Unit) =
    TaskPage(client, ref, onOpenChat, onDismiss)

/**
 * Renders a task's brief as selectable markdown.
 */
@Composable
private fun ColumnScope.briefSection(brief: String) =
    when {
        else -> SelectionContainer(modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) { ChatMarkdown(brief, chatMarkdownColors(), chatMarkdownTypography(), Modifier.fillMaxWidth()) }
    }

/** Renders a block of plain text as selectable body text. */
@Composable
private fun ColumnScope.doneWhenSection(w: String) =
    SelectionContainer {
        // The text is shown as it is, with no markdown.
        AppText(
            w,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }

@Composable
private fun evidenceLine(e: String) {
    // Each evidence string becomes one bulleted line.
    AppText(
        "• $e", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ColumnScope.closedBlock(c: TaskClosed, people: TaskPeople, task: TaskItem) {
    // Only the first character of the resolution word is upper-cased. The rest is kept as given.
    val word = c.resolution.word.replaceFirstChar { it.uppercase() }
    val who = people.who(c.by, task)
    val changed = PlanTime.changedWords(c.at, LocalDate.now())
    // The subtitle joins who closed the task, when, and the time spent measured up to the current
    // clock.
    ItemRow(word, "$who · $changed · ${TaskWords.duration(TaskWords.spent(task, System.currentTimeMillis()))}", Icons.Outlined.TaskAlt, hue = taskHue(task))
    // Each evidence line gets its own selection container, so text is selected one line at a time.
    c.evidence.forEach { e -> SelectionContainer { evidenceLine(e) } }
    Spacer(Modifier.size(6.dp))
}

@Composable
private fun sessionAgentTile(s: SessionInfo?) {
    // An unknown session passes a null agent to the tile.
    AgentTile(s?.agent)
}

@Composable
private fun ColumnScope.runsSection(
    runs: List<TaskRun>,
    client: HappierClient,
    task: TaskItem,
    onOpenChat: (String) -> Unit,
    sessions: Map<String, SessionInfo>,
    status: (SessionInfo) -> StatusView,
) {

    runs.forEach { run ->
        val s = sessions[run.sessionId]
        // status is called on the session, trying StatusWords.of first and falling back to note.
        // An unknown session gives no words.
        val words = s?.let { StatusWords.of(status(it)) ?: StatusWords.note(status(it)) }
        // Hold state is read only for unarchived sessions, so an archived chat shows its status
        // words instead.
        val hold = if (s != null && s.archivedAt == null) ChatHold.of(s.metadata) else null
        // A missing or blank chat title falls back to a generic agent-chat title.
        val chatTitle = s?.title?.takeIf { it.isNotBlank() } ?: "Чат агента"
        val holdWords = hold?.words() ?: words
        val startedAt = "начат " + PlanTime.changedWords(run.at, LocalDate.now())
        val archived = if (s?.archivedAt != null) "в архиве" else null
        // listOfNotNull drops missing parts. A known archived session reads as status · started ·
        // archived, while an unknown session shows only the started part.
        val subtitle = listOfNotNull(holdWords, startedAt, archived).joinToString(" · ")
        ItemRow(
            chatTitle,
            subtitle,
            leading = { sessionAgentTile(s) },
            onClick = { onOpenChat(run.sessionId) },
        )
    }

    // The hold control comes after the run list and may render nothing; see its early returns.
    TaskAgentsHold(client, task, sessions)
}

// A Plane reference that is itself a web address opens; a bare number has no link and is copied.
private fun planeLink(p: String): String? = p.takeIf { it.startsWith("https://") || it.startsWith("http://") }

// Opens the link when there is one, otherwise copies the text and marks it as copied.
private fun linkOrCopy(link: String?, p: String, uri: UriHandler, clipboard: ClipboardManager, copied: MutableState<Boolean>) {
    // A failure to open the link is swallowed by runCatching. Only the copy branch sets copied, so
    // the trailing note appears only after a copy.
    if (link != null) runCatching { uri.openUri(link) } else { clipboard.setText(AnnotatedString(p)); copied.value = true }
}

@Composable
private fun ColumnScope.footerSection(task: TaskItem, people: TaskPeople) {
    // The whole row is shown only when the task has a plane reference.
    task.plane?.let { p ->
        val uri = LocalUriHandler.current
        val clipboard = LocalClipboardManager.current
        // copied is keyed on the reference, so the copied note resets when the reference changes.
        val copied = remember(p) { mutableStateOf(false) }
        val link = planeLink(p)
        NavRow(
            title = "Задача в Plane",
            value = p,
            icon = Icons.Outlined.Link,
            hue = Hue.Blue,
            trailing = if (copied.value) "Номер скопирован" else null,
        ) { linkOrCopy(link, p, uri, clipboard, copied) }
    }
    // A single date is shared by every journal entry, so they all measure their age against the
    // same day.
    val today = LocalDate.now()
    // Newest events first.
    JournalRow(
        entries = task.events.asReversed().map { JournalEntry(TaskWords.event(it, people::runTitle), "${people.who(it.by, task)} · ${PlanTime.changedWords(it.at, today)}") },
        title = "История",
        chevronDescription = "История ${task.label}",
        icon = Icons.Outlined.History,
    )
}
@Composable
private fun ColumnScope.reopenSection(
    people: TaskPeople,
    task: TaskItem,
    onOpenChat: (String) -> Unit,
    reopenOpen: () -> Unit,
) {
    // The chat target is the resolved owner's session id, falling back to the owner session id
    // stored on the task.
    val owner = people.owner(task)
    ActionRow(
        title = "Чат с ${Delegations.instrumental(owner?.name ?: people.ownerName(task))}",
        icon = Icons.Outlined.ChatBubbleOutline,
        onClick = { onOpenChat(owner?.session?.id ?: task.owner.sessionId) },
    )
    // Reopen is offered only for closed tasks. It only raises the page's sheet flag.
    if (task.isClosed) ActionRow("Переоткрыть", Icons.Outlined.Replay) { reopenOpen() }
}

@Composable
private fun TaskHeader(task: TaskItem) {
    // The task's full title, shown as a bold headline.
    AppText(task.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.headlineSmall, weight = FontWeight.Bold)
}

// Header of a task card: the title line with its icon, the owner line and
// the status and update line.
@Composable
private fun headerContent(
    task: TaskItem,
    waitsYou: Boolean,
    people: TaskPeople,
    today: LocalDate,
    tint: Color,
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.Casino,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            Spacer(Modifier.width(6.dp))
            // The state words depend on waitsYou as well as the task, so a waiting agent changes
            // this label along with the tint.
            AppText(
                text = "Задача ${task.label} · ${taskStateWords(task, waitsYou)}",
                color = tint,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }
        // Only the title is selectable. The label and meta lines above and below are not.
        SelectionContainer { TaskHeader(task) }
        Column(
            modifier = Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val owner = people.owner(task)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar uses the same name fallback as the text beside it.
                AssistantAvatar(
                    name = owner?.name ?: people.ownerName(task),
                    avatar = owner?.avatar,
                    size = 16.dp,
                )
                Spacer(Modifier.width(6.dp))
                AppText(
                    text = "Ведёт ${owner?.name ?: people.ownerName(task)} · " +
                        "заведена ${PlanTime.changedWords(task.createdAt, today)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The line always includes the duration up to now, past tense for closed tasks and
            // present tense otherwise, and the update time. The run count is added only when above
            // zero, so an open task with no runs shows just two parts.
            AppText(
                text = listOfNotNull(
                    if (task.isClosed) "шла ${TaskWords.duration(TaskWords.spent(task, System.currentTimeMillis()))}"
                    else "идёт ${TaskWords.duration(TaskWords.spent(task, System.currentTimeMillis()))}",
                    task.runs.size.takeIf { it > 0 }?.let { TaskWords.runs(it) },
                    "изменена ${PlanTime.changedWords(task.updatedAt, today)}",
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A task's page over the shell, opened by the task's [ref]: beside the panes in its own window
 * on a wide screen, as a full-screen dialog otherwise.
 */
@Composable
fun TaskCard(client: HappierClient, ref: String, onOpenChat: (String) -> Unit, onDismiss: () -> Unit) {
    // windowClass().panes decides the host: a side window when there is room for panes, a
    // full-screen dialog otherwise. Both show the same page and close through onDismiss.
    if (com.zenmerex.app.ui.windowClass().panes) {
        taskCardProfile(onDismiss) { taskCardPage(client, ref, onOpenChat, onDismiss) }
    } else {
        taskCardDialog(onDismiss) { taskCardPage(client, ref, onOpenChat, onDismiss) }
    }
}
