/*
 * Shows the task list screen: tasks, the loaded flag and sessions are collected from the client,
 * split into groups by TaskGroups, and drawn in a lazy column as foldable headers with task rows,
 * with a scrollbar laid over the right edge. A task counts as waiting for the user when one of its
 * runs has a known session whose status is NeedsYou. The same test feeds both the grouping here
 * and the count from rememberTasksWaiting. Fold state is a saveable set of group names that starts
 * with Closed folded.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskGroup
import com.zenmerex.app.core.tasks.TaskGroups
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.LocalBarInsets
import com.zenmerex.app.ui.LocalChatStatus
import com.zenmerex.app.ui.barsPadding
import com.zenmerex.app.ui.sidePlaque
import com.zenmerex.app.ui.tapClickable
import com.zenmerex.app.ui.sessions.SectionHeader
import com.zenmerex.app.ui.sessions.relativeTime

/** Сессия самого свежего запуска открытой задачи, которая ждёт пользователя. */
internal fun waitingRun(
    task: TaskItem,
    sessions: Map<String, SessionInfo>,
    status: (SessionInfo) -> StatusView,
): SessionInfo? {
    // Closed tasks never count as waiting, whatever their sessions report.
    if (task.isClosed) return null
    // Runs are scanned newest first by `at`, so when several sessions wait, the freshest one wins.
    // For example, with runs at 10 and 20 both waiting, the session of the run at 20 is returned.
    for (r in task.runs.sortedByDescending { it.at }) {
        // A run whose session is not in the map is skipped rather than ending the search.
        val s = sessions[r.sessionId] ?: continue
        if (status(s).status == ChatStatus.NeedsYou) return s
    }
    // Reached with an empty runs list too, or when no known session needs the user.
    return null
}

/**
 * Задача ждёт пользователя, если одна из её сессий ждёт ответа.
 */
internal fun waitsYou(
    task: TaskItem,
    sessions: Map<String, SessionInfo>,
    status: (SessionInfo) -> StatusView,
): Boolean =
    waitingRun(task, sessions, status) != null

/** Число задач, где ждут ответа. */
@Composable
fun rememberTasksWaiting(client: HappierClient): Int {
    // Each value is observed as Compose state, so a change in tasks or sessions recomposes this
    // caller.
    val items by client.tasks.items.collectAsState()
    val sessions by client.sessions.collectAsState()
    val st = LocalChatStatus.current
    // The count is recomputed only when the tasks, the sessions or the status function from
    // LocalChatStatus change.
    return remember(items, sessions, st) {
        // The tasks map holds wrappers, and only their `item` is passed on for counting.
        TaskGroups.waitingCount(items.values.map { it.item }) { waitsYou(it, sessions, st) }
    }
}

@Composable
fun TasksList(client: HappierClient, modifier: Modifier = Modifier, onOpen: (taskId: String) -> Unit) {
    val tasks by client.tasks.items.collectAsState()
    val loaded by client.tasks.loaded.collectAsState()
    val sessions by client.sessions.collectAsState()
    val st = LocalChatStatus.current
    val people = rememberTaskPeople(client)
    // Grouping is keyed on the same three inputs as the waiting count, so the WaitsYou group and
    // the count agree.
    val grouped = remember(tasks, sessions, st) { TaskGroups.of(tasks.values.map { it.item }) { waitsYou(it, sessions, st) } }
    // Группа Closed по умолчанию свёрнута
    val folded = rememberSaveable { mutableStateOf(setOf("Closed")) }
    // One list state is shared by the LazyColumn and the scrollbar, so the scrollbar follows the
    // list's position.
    val state = rememberLazyListState()
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The bar insets are read here because the scrollbar sits outside the list's content
        // padding and must keep clear of the bars itself.
        val insets = LocalBarInsets.current
        LazyColumn(Modifier.fillMaxSize(), state, contentPadding = barsPadding(bottom = 16.dp)) {
            // With no groups, the placeholder shows a loading text until `loaded` is true, and
            // after that the no-tasks message.
            if (grouped.isEmpty()) item(key = "empty") {
                EmptyState(
                    Icons.Outlined.Casino,
                    if (loaded) "Задач пока нет" else "Загрузка…",
                    "Когда ассистент поручит работу агенту как задачу, она появится здесь — " +
                        "с тем, где она сейчас, и всей её историей.",
                    Modifier.padding(top = 24.dp),
                )
            }
            // Each group yields one header item, then its task rows unless the group is folded.
            grouped.forEach { (group, items) ->
                val isFolded = group.name in folded.value
                // Header keys use an "h-" prefix and row keys a "t-" prefix, so a group name
                // cannot clash with a task id. The toggle assigns a new set with the name added or
                // removed, and that assignment is the change that recomposes the list.
                item(key = "h-${group.name}") {
                    SectionHeader(
                        title = group.title,
                        icon = groupIcon(group),
                        count = items.size,
                        folded = isFolded,
                        onToggle = {
                            folded.value = if (isFolded) folded.value - group.name else folded.value + group.name
                        },
                    )
                }
                // A folded group still shows its header and count, but none of its rows.
                if (!isFolded) items(items, key = { "t-${it.id}" }) { t ->
                    TaskRow(t, people, waitsYou = group == TaskGroup.WaitsYou, onClick = { onOpen(t.id) })
                }
            }
        }
        // Полоса прокрутки у правого края, с отступами под панели
        VerticalScrollbarFor(
            state,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                .padding(top = insets.top, bottom = insets.bottom),
        )
    }
}

/**
 * The `when` is an expression with no else branch, so every TaskGroup value must have a branch
 * here for this to compile.
 */
private fun groupIcon(g: TaskGroup) = when (g) {
    TaskGroup.WaitsYou -> Icons.Outlined.PanTool
    TaskGroup.Review -> Icons.Outlined.MoveToInbox
    TaskGroup.Working -> Icons.Outlined.PlayCircle
    TaskGroup.Blocked -> Icons.Outlined.PauseCircle
    TaskGroup.Open -> Icons.Outlined.RadioButtonUnchecked
    TaskGroup.Closed -> Icons.Outlined.TaskAlt
}

/**
 * Draws one tappable row: an icon tile, a line with the label and title, and a one-line subtitle.
 * `waitsYou` makes the title bold and is also passed to the tint and the spoken state.
 */
@Composable
internal fun TaskRow(
    task: TaskItem,
    people: TaskPeople,
    waitsYou: Boolean,
    onClick: () -> Unit,
) {
    val last = task.events.lastOrNull()
    // A blank relative time becomes null, so listOfNotNull drops it instead of leaving an empty
    // part between separators.
    val ago = relativeTime(task.updatedAt).ifBlank { null }
    // Null parts drop out, so an owner, a plane, an event and "5m" join as "owner · plane · event
    // · 5m". The result is empty when every part is null.
    val subtitle = listOfNotNull(
        people.ownerName(task),
        task.plane,
        last?.let { TaskWords.event(it) },
        ago,
    ).joinToString(" · ")
    // The click modifier comes before the padding, so the padded area is tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .sidePlaque(false, 16.dp, 8.dp, 1.dp)
            .tapClickable(onClick = onClick)
            .padding(start = 28.dp, end = 12.dp, top = 8.dp, bottom = 8.dp)
            // одно объявление для всей строки
            .semantics(mergeDescendants = true) {
                // Screen readers hear the label, the title and the state words as one
                // announcement.
                contentDescription = "Задача ${task.label}: ${task.title}, ${taskStateWords(task, waitsYou)}"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(
            Icons.Outlined.Casino,
            hue = taskHue(task, waitsYou),
            size = 30.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Weight gives the text column the width left after the tile, so the title and subtitle
        // ellipsize instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText(task.label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                AppText(
                    " · ${task.title}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (waitsYou) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            AppText(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
