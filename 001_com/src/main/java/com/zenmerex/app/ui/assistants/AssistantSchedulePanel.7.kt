package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.describeNextRun
import com.zenmerex.app.ui.automations.describeSchedule
import com.zenmerex.app.ui.chat.DetailButtons
import com.zenmerex.app.ui.AppText

@Composable
private fun ColumnScope.ScheduleDetailSheetContent(
  a: HappierClient.Automation,
  onEdit: () -> Unit,
  onRunNow: () -> Unit,
  chatTitle: String,
  asking: MutableState<Boolean>,
) {
  Column(
    modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    AppText(a.name, style = MaterialTheme.typography.titleLarge)
    Column(
      modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      a.prompt?.takeIf { it.isNotBlank() }?.let { DetailLine("Текст", it) }
      // Last segment of the working directory, shown after the chat title.
      val where = a.directory
        ?.trimEnd('/', '\\')
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        ?.takeIf { it.isNotBlank() }
        ?.let { " · $it" }
        .orEmpty()
      DetailLine("Где", "В чате с ассистентом «$chatTitle»$where")
      DetailLine("Повтор", describeSchedule(a.schedule))
      val whenText = if (a.enabled) {
        val next = describeNextRun(a.nextRunAt)
        if (next != null) "Следующий запуск: $next" else "Следующий запуск не назначен"
      } else "На паузе"
      DetailLine("Когда", whenText)
    }
    DetailButtons(
      "Редактировать" to onEdit,
      "Запустить сейчас" to onRunNow,
      "Удалить" to remember { { asking.value = true } },
    )
  }
}

private fun scheduleViewRunNow(onRunNow: (HappierClient.Automation) -> Unit, a: HappierClient.Automation, viewingId: MutableState<String?>) {
  viewingId.value = null
  onRunNow(a)
}

private fun scheduleViewEdit(onEdit: (HappierClient.Automation) -> Unit, a: HappierClient.Automation, viewingId: MutableState<String?>) {
  viewingId.value = null
  onEdit(a)
}

private fun scheduleViewDelete(onDelete: (HappierClient.Automation) -> Unit, a: HappierClient.Automation, viewingId: MutableState<String?>) {
  viewingId.value = null
  onDelete(a)
}

private fun scheduleViewToggle(onToggle: (HappierClient.Automation, Boolean) -> Unit, a: HappierClient.Automation, on: Boolean) = onToggle(a, on)
