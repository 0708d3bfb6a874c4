package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.EditValueRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.RowDivider
import kotlinx.coroutines.CoroutineScope

/** Runs one sync round over every shared machine. */
private suspend fun syncMachines(client: HappierClient, machines: List<String>) {
  // Machines are handled one after another, and a failure on one stops the rest of the round.
  machines.forEach { id ->
    client.getView(id, "lens")
    client.setView(id, "lens", "content")
  }
}

/** Renames a shared block and bumps the refresh round. */
private suspend fun renameBlock(client: HappierClient, b: MemoryBlocks.Block, round: MutableIntState, title: String) {
  client.write(
    b.machine, b.lensCid, mapOf(MemoryBlocks.FIELD to b.key),
    mapOf("title" to title, "updatedAt" to System.currentTimeMillis()),
    b.viewPublic,
  )
  // Bumped only after the write returns, so a write that throws leaves the round unchanged.
  round.intValue++
}

// --- Screens ----------------------------------------------------------------

@Composable
private fun memoryBlocksTopBar(back: () -> Unit) =
  PageBar(title = "Общая память", onBack = back, gap = true)

/** Skip if a sync is already running — one round at a time. */
private fun startSync(busy: MutableState<Boolean>, client: HappierClient, all: List<String>, scope: CoroutineScope, round: MutableIntState, error: MutableState<String?>) {
  if (isBusy(busy)) return
  act(scope, busy, round, error) { syncMachines(client, all) }
}

/** Details for one shared block, expanded in place. */
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.BlockDetails(
  b: MemoryBlocks.Block,
  onOpenMap: (String) -> Unit,
  client: HappierClient,
  all: List<String>,
  readers: List<String>,
  round: MutableIntState,
  sheet: MutableState<Pair<MemoryBlocks.Block, String>?>,
) {
  val openMap = remember(onOpenMap, b) { { onOpenMap(b.key) } }
  NavRow("Открыть на карте", "${b.entities} ${Connectome3d.engrams(b.entities)}", Icons.Outlined.Hub, onClick = openMap)
  RowDivider(true)
  // Keyed on client and block only; round is a state holder, so later bumps still reach the same
  // object.
  val rename = remember<suspend (String) -> Unit>(client, b) { { t -> renameBlock(client, b, round, t) } }
  // Returns null when the title is valid, otherwise the message to show: blank titles and titles
  // over 80 characters are rejected, so 80 passes and 81 fails.
  val nameCheck = remember { { s: String -> if (s.isBlank()) "Назовите общую память" else if (s.length > 80) "Не длиннее 80 знаков" else null } }
  EditValueRow("Название", b.title, onSave = rename, icon = Icons.Outlined.Edit, validate = nameCheck)
  // The readers row is hidden when there are no shared machines.
  if (all.isNotEmpty()) {
    RowDivider(true)
    NavRow("Кто читает", icon = Icons.Outlined.Groups, trailing = "${readers.size} из ${all.size}", onClick = remember(b) { { setSheet(sheet, b to "readers") } })
  }
  if (readers.isNotEmpty()) {
    RowDivider(true)
    NavRow("Что видит каждый", icon = Icons.Outlined.Visibility, trailing = readers.size.toString(), onClick = remember(b) { { setSheet(sheet, b to "sees") } })
  }
  RowDivider(true)
  val own = b.own
  // Capitalises the first letter of each area, so "kitchen" and "garage" show as "Kitchen,
  // Garage".
  val scope = if (own.isEmpty()) "Нет" else own.joinToString(", ") { a -> a.name.replaceFirstChar { it.uppercase() } }
  NavRow("Ваши области", icon = Icons.Outlined.Category, trailing = scope, onClick = remember(b) { { setSheet(sheet, b to "areas") } })
}
