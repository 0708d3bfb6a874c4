package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ScheduledRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice

/**
 * Automations list with its detail sheet, night section, timed messages and run history; a null
 * automations list is passed through to the list content unchanged.
 */
@Composable
fun ScheduleView(
    title: String,
    automations: List<HappierClient.Automation>?,
    runs: List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>,
    waiting: List<ScheduledRow>,
    error: String?,
    onClose: () -> Unit,
    onToggle: (HappierClient.Automation, Boolean) -> Unit,
    onRunNow: (HappierClient.Automation) -> Unit,
    onDelete: (HappierClient.Automation) -> Unit,
    onEdit: (HappierClient.Automation) -> Unit,
    onAdd: () -> Unit,
    notice: String? = null,
    /** Начать с открытого детального листа. */
    startViewingId: String? = null,
    /** Без собственного top bar и прокрутки — для встраивания. */
    inline: Boolean = false,
    /** Подпись для раздела «Ночью» (если задана). */
    night: String? = null,
    onNight: (() -> Unit)? = null,
) {
    // startViewingId only seeds the state; later changes to it are ignored because remember has no
    // key.
    var openId by remember { mutableStateOf(startViewingId) }
    // The sheet shows only while the list is loaded and still holds openId, so it closes if that
    // automation disappears. Each action closes it after its callback runs.
    automations?.firstOrNull { it.id == openId }?.let { auto ->
        ScheduleDetailSheet(
            automation = auto,
            assistantTitle = title,
            onDismiss = { openId = null },
            onRunNow = { onRunNow(auto); openId = null },
            onEdit = { onEdit(auto); openId = null },
            onDelete = { onDelete(auto); openId = null },
        )
    }

    // The chain binds to the else branch only, so inline mode gets full width without scrolling,
    // status bar insets or padding.
    val contentModifier = if (inline) Modifier.fillMaxWidth() else Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .verticalScroll(rememberScrollState())
        .padding(16.dp)
    Column(modifier = contentModifier, verticalArrangement = Arrangement.spacedBy(if (inline) 6.dp else 16.dp)) {
        // The header is drawn only when not inline, so onClose is never reachable inline.
        if (!inline) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    AppText("Запланировано", style = MaterialTheme.typography.titleLarge)
                    AppText("С ассистентом «$title»", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Назад") }
            }
        }
        error?.let { Notice(it, true) }
        notice?.let { Hint(it) }

        Group {
            scheduleAutomationsContent(
                automations = automations,
                onCreate = onAdd,
                onToggle = onToggle,
                onOpen = { openId = it.id },
            )
        }

        // The night section appears only when a label is given; onNight may still be null.
        if (night != null) {
            Group(title = "Ночью") {
                scheduleNightContent(onNav = onNight, nightLine = night)
            }
        }

        // Empty waiting and runs lists hide their sections entirely.
        if (waiting.isNotEmpty()) {
            Group(title = "Сообщения на время") {
                scheduleWaitingContent(waiting)
            }
        }

        if (runs.isNotEmpty()) {
            Group {
                scheduleRunsContent(runs)
            }
        }
    }
}
