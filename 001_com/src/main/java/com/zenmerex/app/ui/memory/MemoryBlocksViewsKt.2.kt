package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.RowDivider
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.partRows(
  parts: MutableState<List<MemoryBlocks.Part>>,
  busy: MutableState<Boolean>,
) {
  if (parts.value.isEmpty()) {
    Hint(
      "Пока пусто — добавьте тему, поиск по смыслу или островки ниже.",
      Modifier.padding(16.dp),
    )
  }
  parts.value.forEachIndexed { index, p ->
    if (index > 0) RowDivider(true)
    ActionItemRow(MemoryBlocks.partWords(p)) { partRowContent(p, busy, parts) }
  }
}

private fun onQueryChange(
  query: MutableState<String>,
  preview: MutableState<MemoryBlocks.Preview?>,
  text: String,
) {
  // Input is capped at 200 characters; longer pasted text is cut, not rejected.
  query.value = text.take(200)
  // Any edit drops the old preview, so a preview never stands for text other than what was
  // searched, and addQueryPart cannot add stale results.
  preview.value = null
}

private fun onSearch(
  query: MutableState<String>,
  client: HappierClient,
  b: MemoryBlocks.Block,
  error: MutableState<String?>,
  preview: MutableState<MemoryBlocks.Preview?>,
  previewOf: MutableState<String>,
  picked: MutableState<Set<String>>,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
) {
  // The trimmed text is captured before the job starts, so later typing does not change this
  // search.
  val sent = query.value.trim()
  runAreaEditor(
    scope,
    busy,
    error,
    searchJob(client, b, sent, query, error, preview, previewOf, picked),
  )
}

private fun toggleIsland(
  i: MemoryBlocks.Island,
  picked: MutableState<Set<String>>,
  yes: Boolean,
) {
  // Set semantics make repeated checks or unchecks harmless.
  picked.value = if (yes) picked.value + i.id else picked.value - i.id
}

private fun addQueryPart(
  found: MemoryBlocks.Preview,
  parts: MutableState<List<MemoryBlocks.Part>>,
  previewOf: MutableState<String>,
  picked: MutableState<Set<String>>,
  query: MutableState<String>,
  preview: MutableState<MemoryBlocks.Preview?>,
) {
  parts.value =
    parts.value +
      MemoryBlocks.Part.Query(
        previewOf.value,
        // Ничего не найдено или выбраны все островки — запрос без отбора.
        if (found.count == 0 || picked.value.size == found.islands.size) emptyList()
        else picked.value.toList(),
      )
  // Clearing both right after adding keeps the same preview from being added twice.
  query.value = ""
  preview.value = null
}
