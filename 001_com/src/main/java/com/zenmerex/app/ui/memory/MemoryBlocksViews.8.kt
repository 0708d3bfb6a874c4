package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.AssistantGroups
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is an excerpt of the class MemoryBlocksViewsKt. It holds the memory page's state
// accessors, the action runner that launches a suspend task, and the assistant areas sheet.
// Members of the class used here and declared in other parts:
//   private fun assistantAreasBlock(delegate: MutableState<MemoryBlocks.Block>): MemoryBlocks.Block
//   private fun assistantAreasBusy(delegate: MutableState<Boolean>): Boolean
//   private fun setAssistantAreasEditing(delegate: MutableState<AreaEdit?>, edit: AreaEdit)
//   private fun computerOfName(client: HappierClient, id: String): String
//   private fun switch(open: List<String>, scope: CoroutineScope, busy: MutableState<Boolean>,
//           error: MutableState<String?>, client: HappierClient, key: String,
//           b: MutableState<MemoryBlocks.Block>, onChanged: (MemoryBlocks.Block) -> Unit, area: String, on: Boolean)

private fun setError(error: MutableState<String?>, value: String?) { error.value = value }

/**
 * These accessors read and write Compose state holders directly, so every write recomposes readers
 * of that state.
 */
private fun getRound(round: MutableIntState) = round.intValue

private fun setRound(round: MutableIntState, value: Int) { round.intValue = value }

private fun getBusy(busy: MutableState<Boolean>) = busy.value

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun getOpening(opening: MutableState<Triple<MemoryBlocks.Block, String, String>?>) = opening.value

private fun setOpening(opening: MutableState<Triple<MemoryBlocks.Block, String, String>?>, value: Triple<MemoryBlocks.Block, String, String>?) { opening.value = value }

private fun getEditing(editing: MutableState<AreaEdit?>) = editing.value

private fun setEditing(editing: MutableState<AreaEdit?>, value: AreaEdit?) { editing.value = value }

private fun getSheet(sheet: MutableState<Pair<MemoryBlocks.Block, String>?>) = sheet.value

private fun setSheet(sheet: MutableState<Pair<MemoryBlocks.Block, String>?>, value: Pair<MemoryBlocks.Block, String>?) { sheet.value = value }

private fun getRules(rules: MutableState<Boolean>) = rules.value

private fun setRules(rules: MutableState<Boolean>, value: Boolean) { rules.value = value }

/**
 * Выполняет [what] в [scope], пока [busy] поднят. Успех увеличивает [round],
 * отказ пишется в [error].
 */
private fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    round: MutableIntState,
    error: MutableState<String?>,
    what: suspend () -> Unit,
) {
    // Busy is raised synchronously, before the coroutine starts, so the switches are disabled and
    // dismissal is blocked from the same frame the action is requested.
    busy.value = true
    scope.launch {
        try {
            what()
            // The round advances only when what() returns normally. A failed action leaves it
            // unchanged, so a round of 3 becomes 4 only on success.
            setRound(round, getRound(round) + 1)
        } catch (e: Throwable) {
            // Сообщение Connectome.Failed показываем как есть, остальное — через ErrorText.
            val shown = when {
                // A Connectome.Failed with a null message falls through to ErrorText with the
                // default text, like any other throwable.
                e.message != null && e is Connectome.Failed -> e.message!!
                else -> ErrorText.of(e, "не сохранилось")
            }
            setError(error, shown)
        }
        // Busy is cleared after success and after any caught throwable, because the catch covers
        // Throwable.
        setBusy(busy, false)
    }
}

/** Название компьютера, к которому относится блок. */
private fun computerOf(
    machines: List<Assistants.Assistant>,
    dashboard: HappierClient,
    b: MemoryBlocks.Block,
): String = AssistantGroups.machineTitle(b.machineId, { computerOfName(dashboard, it) }, machines)

/** Пустой обработчик изменения блока. */
private fun noBlockAction(@Suppress("UNUSED_PARAMETER") b: MemoryBlocks.Block) {}

/** Закрыть лист, если ничего не выполняется. */
private fun dismissIfIdle(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // A dismiss request while an action is running is dropped, not queued, so the sheet stays open
    // until busy is cleared.
    if (!assistantAreasBusy(busy)) onDismiss()
}

/**
 * Plain areas pass their name as the key to switch.
 */
private fun onAreaToggled(
    area: String, open: List<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    dashboard: HappierClient, b: MutableState<MemoryBlocks.Block>, blockKey: String,
    onChanged: (MemoryBlocks.Block) -> Unit, on: Boolean,
) = switch(open, scope, busy, error, dashboard, blockKey, b, onChanged, area, on)

/** Переключатели областей блока, кроме sensitive. */
@Composable
private fun ColumnScope.areaRows(
    b: MutableState<MemoryBlocks.Block>, open: List<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    dashboard: HappierClient, blockKey: String, onChanged: (MemoryBlocks.Block) -> Unit,
) = assistantAreasBlock(b).areas.filter { it !in assistantAreasBlock(b).sensitive }.forEachIndexed { i, area ->
    if (i > 0) RowDivider(true)
    // Первая буква названия — заглавная.
    val gn = MemoryBlocks.areaTitle(area).let { s ->
        if (s.isNotEmpty()) s[0].toString().uppercase() + s.substring(1) else s
    }
    // The checked state comes from open, not from the switch itself, so a toggle shows only once
    // the caller passes an updated list.
    SwitchRow(
        title = gn,
        subtitle = null,
        checked = area in open,
        enabled = !assistantAreasBusy(busy),
        onCheckedChange = remember(
            scope,
            dashboard,
            b,
            blockKey,
            onChanged,
            open,
            area,
        ) { on: Boolean ->
            onAreaToggled(area, open, scope, busy, error, dashboard, b, blockKey, onChanged, on)
        },
    )
}

/**
 * Own areas are keyed by id, so switch receives area.id where plain areas pass their name.
 */
private fun onOwnAreaToggled(
    area: MemoryBlocks.OwnArea, open: List<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    dashboard: HappierClient, b: MutableState<MemoryBlocks.Block>, blockKey: String,
    onChanged: (MemoryBlocks.Block) -> Unit, on: Boolean,
) = switch(open, scope, busy, error, dashboard, blockKey, b, onChanged, area.id, on)

/** Открыть редактор области для текущего блока. */
private fun openNewArea(
    b: MutableState<MemoryBlocks.Block>, editing: MutableState<AreaEdit?>,
) { setAssistantAreasEditing(editing, AreaEdit(assistantAreasBlock(b), null)) }
