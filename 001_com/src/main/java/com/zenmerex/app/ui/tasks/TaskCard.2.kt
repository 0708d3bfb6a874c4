package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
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

@Composable
private fun Header(task: TaskItem, people: TaskPeople, waitsYou: Boolean) {
    val tint = taskHue(task, waitsYou).color
    // Read once so the overdue check and the hue label judge the task against the same date.
    val today = LocalDate.now()
    CardSurface(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = lerp(cardColor(), tint, 0.14f),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pulsing alarm for an overdue task, else the hue's own mark.
                if (taskTimeDisplay(task, today) == "Просрочено") {
                    PulseAlarm(tint)
                } else {
                    Icon(TR.taskHueIcon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
                }
                Spacer(Modifier.width(8.dp))
                Text(taskHueLabel(task, today), color = tint, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                task.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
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
    val receiver = owner?.name ?: people.ownerName(task)
    var why by remember { mutableStateOf("") }
    // Notifying the owner starts switched on only when a chat registry is available.
    var tellOwner by remember { mutableStateOf(registry != null) }
    var error by remember { mutableStateOf<String?>(null) }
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
            AppTextField(why, { why = it }, "Причина возврата (необязательно)", singleLine = false, maxLines = 5)
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Сообщить автору (${receiver.ifEmpty { "—" }})",
                    fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Switch(tellOwner, { tellOwner = it })
            }
            // The preview uses the same builder and trimming as the sent text, so what is shown is
            // exactly what goes out. A blank reason becomes null here.
            AppTextField(reopenMessage(task, why.trim().ifEmpty { null }), {}, "Сообщение",
                singleLine = false, enabled = false)
            if (error != null) {
                Text(error ?: "", color = StatusCritical, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PillButton(
                    "Возобновить", primary = true,
                    enabled = !tellOwner || (registry != null && owner != null && !owner.deviceId.isNullOrEmpty()),
                    modifier = Modifier.weight(1f),
                ) {
                    scope.launch {
                        // Clear the previous failure so a retry starts without a stale message.
                        error = null
                        try {
                            // The reopen runs before the message. If sending then throws, the task
                            // stays reopened, the error is shown and the sheet stays open.
                            client.reopenTask(task)
                            // Optionally tell the task's owner why it was reopened.
                            if (tellOwner && registry != null && owner != null) {
                                registry.send(owner, reopenMessage(task, why.trim().ifEmpty { null }))
                            }
                            // Close only after the reopen and any message have both succeeded.
                            onDismiss()
                        } catch (e: Exception) {
                            // Some exceptions carry no message, so fall back to the exception's
                            // own text.
                            error = e.message ?: e.toString()
                        }
                    }
                }
                PillButton("Отмена", modifier = Modifier.weight(1f)) { onDismiss() }
            }
        }
    }
}

/**
 * With why = null the text ends in "переоткрыта." With why = "X" it ends in "переоткрыта: X",
 * without a final period.
 */
fun reopenMessage(task: TaskItem, why: String?): String =
    "Задача ${task.label} «${task.title}» переоткрыта" + if (why != null) ": $why" else "."
