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
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskClosed
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.LocalChatStatus
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PageBar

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
    val storeState by client.tasks.items.collectAsState()
    val loaded by client.tasks.loaded.collectAsState()
    // Rebuilt only when the store emits or the ref changes. Store entries are unwrapped to their
    // items so TaskBook can look the ref up.
    val task = remember(storeState, ref) { TaskBook(storeState.mapValues { it.value.item }).find(ref) }
    // Falls back to a label parsed from the ref so the bar has a title before the task arrives. It
    // stays null if the ref doesn't parse.
    val label = task?.label ?: TaskItem.parseLabel(ref)?.let { TaskItem.label(it) }
    val people = rememberTaskPeople(client)
    val sessions by client.sessions.collectAsState()
    val status = LocalChatStatus.current
    var reopenOpen by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The header carries the task's title.
        PageBar(title = label, onBack = onBack, divider = true)

        // weight(1f) gives the scroll area all the height below the bar. On wide screens the
        // content is capped at 720dp and centred at the top.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp).padding(bottom = 32.dp),
            ) {
                // "loaded" tells "not arrived yet" apart from "not in this account". Until then
                // the page shows a loading state, not a missing one.
                if (task == null) {
                    EmptyState(
                        Icons.Outlined.TaskAlt,
                        if (loaded) "Задачи нет" else "Загрузка…",
                        if (loaded) "Её нет среди задач аккаунта." else "Задачи ещё не пришли с сервера.",
                        Modifier.padding(top = 24.dp),
                    )
                    // Stops the rest of the column, so every section below can rely on a non-null
                    // task.
                    return@Column
                }

                // Newest first: the latest session attempt on top.
                val runs = task.runs.sortedByDescending { it.at }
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

                // Blank briefs and done-when texts are skipped, the same as absent ones.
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

                // The group is hidden when there are no runs. Its title carries the count, for
                // example "Прогоны · 3".
                if (runs.isNotEmpty()) {
                    Group(title = "Прогоны · ${runs.size}") {
                        runsSection(runs, client, task, onOpenChat, sessions, status)
                    }
                }

                Group {
                    footerSection(task, people)
                }
                Group {
                    reopenSection(people, task, onOpenChat, reopenOpen = { reopenOpen = true })
                }
            }
        }
    }

    // The sheet also needs the task. If the task vanishes while the sheet is open, the sheet
    // disappears but the flag stays set. The sheet returns when the task does.
    if (reopenOpen && task != null) {
        ReopenSheet(client, task, people) { reopenOpen = false }
    }
}

// === shared reads ===

private data class TaskPeople(
    val user: String?,
    val myAgents: List<AgentOption>,
    val agents: List<AgentOption>,
)

// The people a task points at — the signed-in user, plus the agents that can act as the
// assignee. Failures leave the lists empty and the page still renders.
@Composable
private fun rememberTaskPeople(client: HappierClient): TaskPeople {
    val userId by client.userId.collectAsState()
    /**
     * Null until the catalogs load, so the page renders first with empty agent lists.
     */
    var agents by remember { mutableStateOf<List<AgentOption>?>(null) }

    /**
     * Refetched when the server or token changes. A change cancels the fetch still in flight.
     */
    LaunchedEffect(client.serverUrl, client.token) {
        // Each catalog is caught on its own, so one failing call drops only its own agents.
        val catalog = listOf(
            runCatching { client.orchestrationAgents() },
            runCatching { client.consensusAgents() },
            runCatching { client.webAgents() },
        ).mapNotNull { it.getOrNull() }
        val list = mutableListOf<AgentOption>()
        // Duplicates across catalogs are dropped by id. The first catalog in the list wins, so
        // orchestration agents take precedence over consensus and web ones.
        catalog.forEach { catalogAgents ->
            catalogAgents.forEach { agent ->
                if (list.none { EntityId.same(it.id, agent.id) }) list.add(agent)
            }
        }
        agents = list
    }

    val all = agents.orEmpty()
    return TaskPeople(userId, all.filter { it.isMine }, all)
}

// === full text ===

/**
 * The task's closure with who wrote it and when.
 */
@Composable
private fun ColumnScope.closedSection(closed: TaskClosed, people: TaskPeople, task: TaskItem) {
    // Nothing is drawn when attachFor returns null.
    val attached = TaskCard.attachFor(task.ref, task.closed?.text, task.reason, task, people, null)
    if (attached != null) AttachedBlock(attached)
}

@Composable
private fun Header(task: TaskItem, people: TaskPeople, waitsYou: Boolean) {
    // relativeTime may give null or a blank string, and both are left out of the subtitle.
    val mine = relativeTime(UiTime.instantMs(task.updatedAt))
    // Joins the actor and the time, for example "name · 5 min". The result is empty when neither
    // resolves.
    val subtitle = buildList {
        ActorLabel.resolve(task.by, task.server, task.space, people.user, people.agents)?.let(::add)
        mine?.let { if (it.isNotBlank()) add(it) }
    }.joinToString(" · ")

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                task.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
        // Mirrors the waiting notice so the state shows in the header too.
        if (waitsYou) Chip(
            label = "ждёт вас", tint = MaterialTheme.colorScheme.onSurface,
            background = MaterialTheme.colorScheme.surfaceContainerLow,
        )
    }
}

@Composable
private fun AttachedBlock(attached: AttachedItem) {
    // Wrapped so the closure text can be selected and copied.
    SelectionContainer {
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Text(
                "${attached.kind.label} · ${attached.who}${attached.at?.let { " · $it" }.orEmpty()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                attached.text,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.5.sp,
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun LabelledText(label: String, text: String) {
    Column {
        SectionLabel(label)
        SelectionContainer {
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.5.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
