package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.launch

// Draws the assistant areas sheet: switch rows for the own and sensitive areas and the add-area row.
@Composable
private fun AssistantAreasSheet(
  open: List<String>,
  onChanged: (List<String>) -> Unit,
  client: HappierClient?,
  encryptionKey: String?,
  onClose: () -> Unit,
) {
  // This starts as an empty block, so the own and sensitive lists stay empty until the load
  // replaces it.
  val b = remember { mutableStateOf(MemoryBlocks.emptyBlock()) }
  val busy = remember { mutableStateOf(true) }
  val error = remember { mutableStateOf<String?>(null) }
  val editing = remember { mutableStateOf<MemoryBlocks.OwnArea?>(null) }
  val scope = rememberCoroutineScope()

  // Загрузка блока.
  DisposableEffect(client, encryptionKey) {
    val c = client
    val key = encryptionKey
    // Without a client or a key, no load starts. The sheet shows the connection error at once and
    // drops the spinner, so the groups render from the empty block.
    if (c == null || key == null) {
      error.value = "Нет соединения с Happier"
      busy.value = false
      return@DisposableEffect onDispose { }
    }
    // The load runs on the sheet's composition scope, so it is cancelled when the sheet leaves the
    // screen. Its callback always clears busy, on success and on failure.
    scope.launch {
      loadBlock(c, key) { ok, result ->
        if (ok && result != null) b.value = result else error.value = "Не удалось загрузить области"
        busy.value = false
      }
    }
    onDispose { }
  }

  Column(modifier = Modifier.fillMaxHeight().verticalScroll(rememberScrollState())) {
    EditorNav(title = "Области ассистента", onBack = onClose)
    Text(
      "Отметь, какие области ассистент вправе читать. Откроешь — сразу мелькнёт в списке, выключишь — не покажет.",
      style = AppType.caption,
      modifier = Modifier.padding(horizontal = Spacing.md),
    )
    // The error shows above the content whether or not the groups are drawn.
    val loadError = error.value
    if (loadError != null) {
      Text(loadError, style = AppType.caption, color = AppTheme.colors.error, modifier = Modifier.padding(horizontal = Spacing.md))
    }
    if (busy.value) {
      ZenmeRexSpinner(modifier = Modifier.fillMaxWidth().padding(Spacing.lg))
    } else {
      Group {
        // Виртуалы
        SwitchRow(
          "Личное",
          subtitle = "анкета и контакты",
          checked = open.contains("general"),
          enabled = !busy.value,
          onCheckedChange = { on ->
            switch(open, scope, busy, error, client, encryptionKey, b, onChanged, "general", on)
          },
        )
        RowDivider(true)
        SwitchRow(
          "Ближний круг",
          subtitle = "семья и друзья",
          checked = open.contains("household"),
          enabled = !busy.value,
          onCheckedChange = { on ->
            switch(open, scope, busy, error, client, encryptionKey, b, onChanged, "household", on)
          },
        )
      }
      Group {
        // Свои области
        b.value.own.forEach { area ->
          val title = area.name.replaceFirstChar { it.uppercase() }
          SwitchRow(
            title,
            subtitle = null,
            checked = open.contains(area.id),
            enabled = !busy.value,
            onCheckedChange = { on ->
              ownAreaSwitchChanged(area, open, scope, busy, error, client, encryptionKey, b, onChanged, on)
            },
          )
          // Each own-area row is followed by a divider, which also separates the last row from the
          // create action.
          RowDivider(true)
        }
        // Новая своя область
        ActionRow("Создать область", Icons.Outlined.Add, enabled = !busy.value) {
          openNewAreaEditor(b, editing)
        }
      }
      Group {
        // Чувствительные области
        b.value.sensitive.forEachIndexed { index, id ->
          if (index > 0) RowDivider(true)
          SwitchRow(
            MemoryBlocks.areaTitle(id).replaceFirstChar { it.uppercase() },
            subtitle = if (open.contains(id)) "открыто" else "закрыто",
            checked = open.contains(id),
            enabled = !busy.value,
            onCheckedChange = { on ->
              switch(open, scope, busy, error, client, encryptionKey, b, onChanged, id, on)
            },
          )
        }
      }
    }
    Spacer(Modifier.height(Spacing.lg))
  }
}
