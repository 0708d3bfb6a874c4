package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatHold
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskClosed
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskRun
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.StatusWords
import com.zenmerex.app.ui.sessions.AgentTile
import java.time.LocalDate

@Composable
private fun evidenceLine(e: String) {
    AppText(
        "• $e", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ColumnScope.closedBlock(c: TaskClosed, people: TaskPeople, task: TaskItem) {
    // Only the first character is uppercased, and an empty word stays empty.
    val word = c.resolution.word.replaceFirstChar { it.uppercase() }
    val who = people.who(c.by, task)
    val changed = PlanTime.changedWords(c.at, LocalDate.now())
    ItemRow(word, "$who · $changed · ${TaskWords.duration(TaskWords.spent(task, System.currentTimeMillis()))}", Icons.Outlined.TaskAlt, hue = taskHue(task))
    c.evidence.forEach { e -> SelectionContainer { evidenceLine(e) } }
    Spacer(Modifier.size(6.dp))
}

@Composable
private fun sessionAgentTile(s: SessionInfo?) {
    AgentTile(s?.agent)
}

@Composable
private fun ColumnScope.runsBlock(
    runs: List<TaskRun>,
    client: HappierClient,
    task: TaskItem,
    onOpenChat: (String) -> Unit,
    sessions: State<Map<String, SessionInfo>>,
    status: (SessionInfo) -> StatusView,
) {

    // A run whose session is absent from the map still gets a row, with the default title and a
    // tile for a null agent.
    runs.forEach { run ->
        val s = sessions.value[run.sessionId]
        val words = s?.let { StatusWords.of(status(it)) ?: StatusWords.note(status(it)) }
        // A hold is read only for sessions that are not archived; archived ones show "в архиве"
        // instead of any hold.
        val hold = if (s != null && s.archivedAt == null) ChatHold.of(s.metadata) else null
        val chatTitle = s?.title?.takeIf { it.isNotBlank() } ?: "Чат агента"
        // Hold words take precedence over status words; status words are used only when there is
        // no hold or its words are null.
        val holdWords = hold?.words() ?: words
        val startedAt = "начат " + PlanTime.changedWords(run.at, LocalDate.now())
        val archived = if (s?.archivedAt != null) "в архиве" else null
        // listOfNotNull drops missing parts, so a run with no known session gets just "начат …"
        // with no stray separators.
        val subtitle = listOfNotNull(holdWords, startedAt, archived).joinToString(" · ")
        ItemRow(
            chatTitle,
            subtitle,
            leading = { sessionAgentTile(s) },
            onClick = { onOpenChat(run.sessionId) },
        )
    }

    TaskAgentsHold(client, task, sessions.value)
}

// Opens the link when there is one, otherwise copies the text and marks it as copied.
private fun linkOrCopy(link: String?, p: String, uri: UriHandler, clipboard: ClipboardManager, copied: MutableState<Boolean>) {
    // A failure to open the link is swallowed, and the copied flag is set only on the copy path.
    if (link != null) runCatching { uri.openUri(link) } else { clipboard.setText(AnnotatedString(p)); copied.value = true }
}
