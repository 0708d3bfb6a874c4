package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.AppText
import java.time.LocalDate

// Header of a task card: the title line with its icon, the owner line and
// the status and update line.
@Composable
private fun headerContent(
    task: TaskItem,
    waitsYou: Boolean,
    people: TaskPeople,
    today: LocalDate?,
    tint: Color,
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative; the title beside it carries the meaning.
            Icon(
                imageVector = Icons.Outlined.Casino,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            Spacer(Modifier.width(6.dp))
            AppText(
                text = "Задача ${task.label} · ${taskStateWords(task, waitsYou)}",
                color = tint,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }
        SelectionContainer { headerSelectionContent(task) }
        Column(
            modifier = Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // owner can be null; both the avatar and the text then fall back to
            // people.ownerName(task), and the avatar gets no image.
            val owner = people.owner(task)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssistantAvatar(
                    name = owner?.name ?: people.ownerName(task),
                    avatar = owner?.avatar,
                    size = 16.dp,
                )
                Spacer(Modifier.width(6.dp))
                // today!! throws when today is null, so a card without a date fails on this line.
                // Past it, today counts as non-null, which the update text below depends on.
                AppText(
                    text = "Ведёт ${owner?.name ?: people.ownerName(task)} · " +
                        "заведена ${PlanTime.changedWords(task.createdAt, today!!)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // listOfNotNull drops the run count when there are no runs, so joinToString then puts
            // one separator between two parts. The time is read during composition, so it only
            // changes when the card recomposes.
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
