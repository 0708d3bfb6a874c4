package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.JournalEntry
import com.zenmerex.app.ui.JournalRow
import com.zenmerex.app.ui.NavRow
import java.time.LocalDate

@Composable
private fun ColumnScope.PlaneAndHistory(task: TaskItem, people: TaskPeople) {
    // The Plane row appears only when the task has a Plane number.
    task.plane?.let { p ->
        val uri = LocalUriHandler.current
        val clipboard = LocalClipboardManager.current
        // Keyed on the number, so the "copied" label resets when the task points at a different
        // Plane item.
        val copied = remember(p) { mutableStateOf(false) }
        val link = planeLink(p)
        NavRow(
            title = "Задача в Plane",
            value = p,
            icon = Icons.Outlined.Link,
            hue = Hue.Blue,
            trailing = if (copied.value) "Номер скопирован" else null,
        ) { copyLink(link, this@PlaneAndHistory, clipboard, p, uri, copied) }
    }
    // Read once per composition so every history entry is worded against the same day.
    val today = LocalDate.now()
    // Newest events first.
    JournalRow(
        entries = task.events.asReversed().map { JournalEntry(TaskWords.event(it, people::event), "${people.who(it.by, task)} · ${PlanTime.changedWords(it.at, today)}") },
        title = "История",
        chevronDescription = "История ${task.label}",
        icon = Icons.Outlined.History,
    )
}
@Composable
private fun ColumnScope.ChatAndReopenRows(
    people: TaskPeople,
    task: TaskItem,
    onOpenChat: (String) -> Unit,
    reopenOpen: MutableState<Boolean>,
) {
    // The owner may not resolve; the chat label and chat id then fall back to the name and session
    // stored on the task itself.
    val owner = people.owner(task)
    ActionRow(
        title = "Чат с ${Delegations.instrumental(owner?.name ?: people.ownerName(task))}",
        icon = Icons.Outlined.ChatBubbleOutline,
        onClick = { onOpenChat(owner?.session?.id ?: task.owner.sessionId) },
    )
    // Only closed tasks offer reopening; the row just raises the caller-owned flag.
    if (task.isClosed) ActionRow("Переоткрыть", Icons.Outlined.Replay) { reopenOpen.value = true }
}

@Composable
private fun TaskHeader(task: TaskItem) {
    AppText(task.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.headlineSmall, weight = FontWeight.Bold)
}
